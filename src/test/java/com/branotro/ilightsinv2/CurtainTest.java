/*
 * Adds a curtain device, opens its area and taps its row to open a dialog. It presses positive,
 * neutral and negative in turn, waiting each time for the device's curtain field to read 3, 2 and
 * 1, and checks after each press that the dialog is still showing.
 */
package com.branotro.ilightsinv2;

import android.app.AlertDialog;
import com.branotro.ilightsinv2.activity.AreaDeviceListActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import standin.GatewayStandIn;

import static org.junit.Assert.assertTrue;

/** A curtain (window covering) from the area's list: open, stop and close on one open dialog send codes 3, 2 and 1. */
@RunWith(RobolectricTestRunner.class)
public class CurtainTest extends LightScreens {
    @Test
    public void buttonsSendOpenStopClose() throws Exception {
        GatewayStandIn.Device curtain = gateway.addDevice(0x0030, 1, "Curtain", 0x0202);
        AreaDeviceListActivity list = openArea(curtain);
        await(() -> deviceRow(list, "Curtain") != null);
        int[] codes = {3, 2, 1};
        int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE};
        deviceRow(list, "Curtain").findViewById(R.id.deviceHolderClickLayout).performClick();
        // One dialog reference serves all three presses, so a press that dismissed it fails the
        // isShowing check.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < 3; i++) {
            dialog.getButton(buttons[i]).performClick();
            // Copied into an effectively final local so the await lambda can capture it.
            int code = codes[i];
            await(() -> curtain.curtain == code);
            assertTrue(dialog.isShowing());
        }
    }
}
