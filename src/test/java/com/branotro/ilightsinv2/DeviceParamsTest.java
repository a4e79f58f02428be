/*
 * Gives the second light new firmware and three private-cluster attributes, then waits for the
 * editor to read lamp life and daylight minimum dim. It edits lamp life in the settings dialog and
 * saves. The gateway device must hold the new value while the untouched attribute keeps its old
 * one, and a fresh editor must read 40000 back.
 */
package com.branotro.ilightsinv2;

import android.app.Dialog;
import android.widget.EditText;
import com.branotro.ilightsinv2.activity.DeviceEditActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import standin.GatewayStandIn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The parameters are read from the private cluster, saved through the settings dialog and read back. */
@RunWith(RobolectricTestRunner.class)
public class DeviceParamsTest extends DeviceEditTestBase {
    @Test
    public void savesLampLifeAndReadsItBack() throws Exception {
        GatewayStandIn.Device light = gateway.getDevices().get(1);
        light.factoryId = 0x1234;
        light.firmwareId = 0x0042;
        light.version = 22;                 // new firmware: cluster 0xFFEE
        light.attributes.put(0x00, 30000);  // lamp life
        light.attributes.put(0x01, 120);    // hours used
        light.attributes.put(0x17, 10);     // daylight minimum dim
        loginAndSync("Light 2");
        DeviceEditActivity editor = openEditor("Light 2");
        // Both values come in after the editor opens, so the test waits for them rather than
        // checking at once.
        await(() -> editor.getLifeHour() == 30000 && editor.getDaylightMinDim() == 10);

        shadowOf(editor).clickMenuItem(R.id.settings);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText life = dialog.findViewById(R.id.dialogLifeHourEditText);
        // The dialog starts with the value already read from the device.
        assertEquals("30000", life.getText().toString());
        life.setText("40000");
        dialog.findViewById(R.id.dialogPrivateClusterParamsSave).performClick();
        await(() -> Integer.valueOf(40000).equals(light.attributes.get(0x00)));
        // Saving a new lamp life leaves daylight minimum dim at 10.
        assertEquals(Integer.valueOf(10), light.attributes.get(0x17));

        DeviceEditActivity again = openEditor("Light 2");
        await(() -> again.getLifeHour() == 40000);
    }
}
