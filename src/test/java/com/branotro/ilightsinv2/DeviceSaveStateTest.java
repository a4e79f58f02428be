/*
 * Starts the first light with saved state 1 and old firmware, then waits for the editor to show
 * the option row with the box ticked. It then unticks the box and saves, and the light's saveState
 * must drop to 0.
 */
package com.branotro.ilightsinv2;

import android.view.View;
import android.widget.CheckBox;
import com.branotro.ilightsinv2.activity.DeviceEditActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.GatewayStandIn;

/** "Remember state after power loss" is read (op 51) from the device and written (QueryPacket) back. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSaveStateTest extends DeviceEditTestBase {
    @Test
    public void showsAndChangesTheSavedState() throws Exception {
        GatewayStandIn.Device light = gateway.getDevices().get(0);
        light.factoryId = 0x1234;
        light.firmwareId = 0x0042;
        light.version = 5;                  // old firmware: op 51
        light.saveState = 1;
        loginAndSync("Light 1");
        DeviceEditActivity editor = openEditor("Light 1");
        CheckBox box = editor.findViewById(R.id.deviceEditIsSaveStateCheckBox);
        View layout = editor.findViewById(R.id.deviceEditIsSaveStateLayout);
        // Waits for both together: the option row shown and the box matching saveState 1.
        await(() -> layout.getVisibility() == View.VISIBLE && box.isChecked());

        box.performClick();
        editor.findViewById(R.id.deviceEditSave).performClick();
        // The change reaches the device only through the save button, not the box click alone.
        await(() -> light.saveState == 0);
    }
}
