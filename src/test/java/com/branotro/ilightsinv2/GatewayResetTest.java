/*
 * Opens the first gateway's edit screen, taps the reset button in its More dialog and confirms it.
 * After that it checks the gateway's devices and accounts, the activity started next and whether
 * the edit screen is finishing.
 */
package com.branotro.ilightsinv2;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import com.branotro.ilightsinv2.activity.GatewayEditActivity;
import com.branotro.ilightsinv2.activity.GatewayListActivity;
import com.branotro.ilightsinv2.activity.LoginActivity;
import com.branotro.ilightsinv2.activity.MainActivity;
import com.branotro.ilightsinv2.viewholder.DeviceHolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Reset returns the gateway to its factory state and the app to the login screen. */
@RunWith(RobolectricTestRunner.class)
public class GatewayResetTest extends GatewayScreens {
    @Test
    public void resetEmptiesTheGatewayAndLogsOut() throws Exception {
        GatewayEditActivity edit = openGatewayEdit();
        tapMore(edit, R.id.btn_set_device_clear_group);
        confirmDialog();
        // Awaiting the empty device list orders the remaining checks after the gateway has handled
        // the reset.
        await(() -> gateway.getDevices().isEmpty());
        // The reset must remove the "User" account as well, not only the devices.
        assertNull(gateway.getAccount("User"));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        assertTrue(edit.isFinishing());
    }
}
