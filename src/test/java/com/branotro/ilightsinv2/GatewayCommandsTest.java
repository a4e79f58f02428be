/*
 * Each test opens the gateway edit screen and taps one command, then confirms or picks in the
 * dialog it raises where one appears. It then waits for the matching counter, device state or
 * attribute on the shared gateway object to change. Counters are read before the tap, so earlier
 * tests on the same gateway don't affect the result.
 */
package com.branotro.ilightsinv2;

import android.app.AlertDialog;
import android.widget.CheckBox;
import org.robolectric.shadows.ShadowAlertDialog;
import standin.GatewayStandIn;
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

/** The edit screen's commands, each checked on the stand-in's state. */
@RunWith(RobolectricTestRunner.class)
public class GatewayCommandsTest extends GatewayScreens {
    /**
     * True when every device except those on end point 0xFF has the given state, and also true
     * when there are no devices. Group records, such as Group 1 on end point 255 in
     * GatewayCopyTest, are skipped.
     */
    private static boolean lightsOn(boolean on) {
        for (GatewayStandIn.Device d : gateway.getDevices()) {
            if (d.endPoint != 0xFF && d.on != on) return false;
        }
        return true;
    }

    @Test
    public void selfTest() throws Exception {
        GatewayEditActivity edit = openGatewayEdit();
        // Read before the tap, so the wait looks for exactly one new self-test.
        int before = gateway.selfTests;
        edit.findViewById(R.id.gatewayEditTest).performClick();
        await(() -> gateway.selfTests == before + 1);
    }

    @Test
    public void allOnThenAllOff() throws Exception {
        GatewayEditActivity edit = openGatewayEdit();
        // The same button toggles: the first tap turns every light on and the second turns them
        // off.
        edit.findViewById(R.id.gatewayEditBroadOnOff).performClick();
        await(() -> lightsOn(true));
        edit.findViewById(R.id.gatewayEditBroadOnOff).performClick();
        await(() -> lightsOn(false));
    }

    @Test
    public void clearAllGroups() throws Exception {
        GatewayEditActivity edit = openGatewayEdit();
        tapMore(edit, R.id.btn_set_device_clear);
        // The clear is expected only after this confirmation.
        confirmDialog();
        await(() -> gateway.getGroups().isEmpty());
    }

    @Test
    public void uploadDevices() throws Exception {
        GatewayEditActivity edit = openGatewayEdit();
        int before = gateway.uploads;
        tapMore(edit, R.id.btn_set_device_sethour);
        confirmDialog();
        await(() -> gateway.uploads == before + 1);
    }

    @Test
    public void networkTimeOption() throws Exception {
        GatewayEditActivity edit = openGatewayEdit();
        tapMore(edit, R.id.btn_set_device_rest_factory);
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) options.findViewById(R.id.check_mesh)).setChecked(true);
        options.findViewById(R.id.bt_submit).performClick();
        await(() -> Integer.valueOf(10).equals(gateway.getAttribute(0x0022)));
    }

    @Test
    public void rfValue() throws Exception {
        GatewayEditActivity edit = openGatewayEdit();
        tapMore(edit, R.id.btn_set_device_rest_network);
        // Picking item 7 should give the value 17 on attribute 0x00F0.
        pickItem(7);
        await(() -> Integer.valueOf(17).equals(gateway.getAttribute(0x00F0)));
    }
}
