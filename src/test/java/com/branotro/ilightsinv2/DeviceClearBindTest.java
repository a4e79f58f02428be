/*
 * Builds a switch and two six-scene panels on the gateway, each with one binding, and syncs them
 * into the app's tables. It adds a matching BindDeviceTable row for each by hand, then presses the
 * edit screen's clear-bindings button and confirms the dialog. Each wait checks the device's
 * bindings list and the table query together, so a clear that reaches only one side fails.
 */
package com.branotro.ilightsinv2;

import android.view.View;
import com.branotro.ilightsinv2.activity.DeviceEditActivity;
import com.branotro.ilightsinv2.device.Device;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.GatewayStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Clearing a switch's bindings (type 5: SceneBindCommand 0x24) clears them in the stand-in and in BindDeviceTable; a six-scene panel's too. */
@RunWith(RobolectricTestRunner.class)
public class DeviceClearBindTest extends DeviceEditTestBase {
    @Test
    public void clearsTheBindings() throws Exception {
        GatewayStandIn.Device button = gateway.addDevice(0x0005, 1, "Switch 1", 0x0181);
        button.bindings.add(new int[]{0x0001, 1});
        GatewayStandIn.Device screen = gateway.addDevice(0x0006, 1, "Panel 1", 0x0199);
        GatewayStandIn.Device panel = gateway.addDevice(0x0007, 1, "Panel 2", 0x0004);
        screen.bindings.add(new int[]{0x0001, 1});
        panel.bindings.add(new int[]{0x0001, 1});
        // Waits only for "Switch 1"; the panels may still be syncing, which is why the loop below
        // waits for each panel's row before using it.
        loginAndSync("Switch 1");
        Device sw = tableDevice("Switch 1");
        db().insertBindDevice(sw.getDatabaseIndex(), gatewayIndex, (byte) 1, 0,
                sw.getDatabaseIndex(), tableDevice("Light 1").getDatabaseIndex(), 0, 0);
        // The row is written straight to the table so the clear has something local to remove;
        // this check proves the insert took.
        assertEquals(1, db().getBindDeviceList(sw.getDatabaseIndex(), gatewayIndex).size());

        DeviceEditActivity editor = openEditor("Switch 1");
        View clear = editor.findViewById(R.id.deviceEditClearBind);
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        confirmDialog();
        // The button is disabled as soon as the dialog is confirmed, before the gateway's bindings
        // are checked.
        assertFalse(clear.isEnabled());
        await(() -> button.bindings.isEmpty() && db().getBindDeviceList(sw.getDatabaseIndex(), gatewayIndex).isEmpty());

        // Six-scene panels (type 18): the one with a screen (0x0199) has its addresses cleared, then both get the value 63; both leave BindDeviceTable.
        for (GatewayStandIn.Device six : List.of(screen, panel)) {
            await(() -> tableDevice(six.name) != null);
            Device row = tableDevice(six.name);
            db().insertBindDevice(row.getDatabaseIndex(), gatewayIndex, (byte) 1, 0,
                    row.getDatabaseIndex(), tableDevice("Light 1").getDatabaseIndex(), 0, 0);
            View sixClear = openEditor(six.name).findViewById(R.id.deviceEditClearBind);
            assertEquals(View.VISIBLE, sixClear.getVisibility());
            sixClear.performClick();
            confirmDialog();
            await(() -> six.bindings.isEmpty() && db().getBindDeviceList(row.getDatabaseIndex(), gatewayIndex).isEmpty());
        }
    }
}
