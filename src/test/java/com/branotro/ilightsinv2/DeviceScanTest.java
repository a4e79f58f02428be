/*
 * Drives device joining through the screens against the test gateway and supplies two helpers that
 * other tests reuse. tapSettingRow opens a row of the home settings list by its title, and sync
 * runs the areas list's pull-to-refresh until it ends. The first test syncs, puts two unknown
 * addresses and one known light in the gateway's range, picks the gateway on the scan screen,
 * scans and stops. It then checks the result list and the stored devices, and renames and deletes
 * one result. The second test hands the scan screen gateway picks by hand and checks that a remote
 * gateway and a gateway with every device number taken are refused.
 */
package com.branotro.ilightsinv2;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.branotro.ilightsinv2.activity.AreaFragment;
import com.branotro.ilightsinv2.activity.DeviceEditActivity;
import com.branotro.ilightsinv2.activity.DeviceScanActivity;
import com.branotro.ilightsinv2.activity.DeviceScanResultActivity;
import com.branotro.ilightsinv2.activity.GatewaySelectedActivity;
import com.branotro.ilightsinv2.activity.MainActivity;
import com.branotro.ilightsinv2.application.MyApplication;
import com.branotro.ilightsinv2.connection.GatewayConnection;
import com.branotro.ilightsinv2.connection.GatewayManager;
import com.branotro.ilightsinv2.data.DatabaseHelper;
import com.branotro.ilightsinv2.device.Device;
import com.branotro.ilightsinv2.util.ByteUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import standin.GatewayStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** From the home, pick the gateway, open joining, count what joins, stop and list it; remote and full gateways are refused. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScanTest extends StandInTest {
    /**
     * Two addresses the gateway doesn't yet know, so the scan counts their devices as new.
     */
    private static final byte[] MAC_A = {0x00, 0x12, 0x4B, 0x00, 0x01, 0x02, 0x03, 0x0A};
    private static final byte[] MAC_B = {0x00, 0x12, 0x4B, 0x00, 0x01, 0x02, 0x03, 0x0B};

    /** Taps the home settings row with this title. */
    static void tapSettingRow(MainActivity main, int titleId) {
        // Switching to the settings tab and idling the main looper lets the fragment's list bind
        // its rows before they are searched; only rows currently attached to the list are seen.
        main.findViewById(R.id.mainTabSetting).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = main.findViewById(R.id.fragmentRecyclerView);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = rows.getChildAt(i).findViewById(R.id.settingTitle);
            if (title != null && main.getString(titleId).equals(title.getText().toString())) {
                rows.getChildAt(i).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no settings row " + main.getString(titleId));
    }

    /** Pull-to-refresh on the areas list: the gateway's devices, groups and areas are read into the tables. */
    static void sync(MainActivity main) throws InterruptedException {
        // The areas tab is shown first because the fragment in mainContent is cast to
        // AreaFragment; on another tab that cast would fail.
        main.findViewById(R.id.mainTabArea).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AreaFragment areas = (AreaFragment) main.getSupportFragmentManager().findFragmentById(R.id.mainContent);
        SwipeRefreshLayout pull = main.findViewById(R.id.fragmentSwipeRefreshLayout);
        // The refresh indicator is set by hand and onRefresh is called directly, as a pull gesture
        // would do; the wait ends when the fragment clears the indicator, within await's bound.
        pull.setRefreshing(true);
        areas.onRefresh(pull);
        await(() -> !pull.isRefreshing());
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static DatabaseHelper db() {
        return ((MyApplication) RuntimeEnvironment.getApplication()).databaseHelper;
    }

    @Test
    public void scanThroughThePickerAddsTheDevicesInRange() throws Exception {
        MainActivity main = open(MainActivity.class, loginToHome("Admin", "00000000"));
        sync(main);
        GatewayConnection connection = GatewayManager.getInstance().getGateways(false).get(0);
        // The first light's address is read from the gateway only after the sync has stored three
        // device rows for it.
        await(() -> db().getDevicesByGateway(connection.getGatewayDatabaseIndex()).size() == 3);
        byte[] light1 = gateway.getDevices().get(0).mac;
        gateway.placeInRange("Lamp A", MAC_A, 0x0104, 0x0101, 0, 0);
        gateway.placeInRange("Lamp B", MAC_B, 0x0104, 0x0101, 0, 0);
        // Light 1 is placed in range with its existing address, so the scan reports it as updated
        // rather than new: two new and one updated below.
        gateway.placeInRange("Light 1", light1, 0x0104, 0x0101, 0, 0);

        tapSettingRow(main, R.string.scanDevice);
        DeviceScanActivity scan = open(DeviceScanActivity.class, shadowOf(main).getNextStartedActivity());
        scan.findViewById(R.id.deviceScanSelectGateway).performClick();
        Intent pick = shadowOf(scan).getNextStartedActivityForResult().intent;
        assertEquals(GatewaySelectedActivity.class.getName(), pick.getComponent().getClassName());
        GatewaySelectedActivity picker = open(GatewaySelectedActivity.class, pick);
        RecyclerView gateways = picker.findViewById(R.id.baseRecyclerToolbarRecyclerView);
        gateways.getChildAt(0).performClick();
        // Robolectric doesn't pass a result between screens by itself, so the picker's result code
        // and intent are handed to the scan screen, which then shows the picked gateway's name.
        shadowOf(scan).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(gateway.getName(), text(scan, R.id.deviceScanSelectGateway));

        Button start = scan.findViewById(R.id.deviceScanStartScan);
        assertTrue(start.isEnabled());
        // Join requests from earlier steps are dropped, so index 0 is the request that this start
        // sends.
        gateway.joinRequests.clear();
        start.performClick();
        await(() -> scan.getString(R.string.stop).equals(start.getText().toString()));
        // The start button becomes the stop button once scanning runs, and the first join request
        // sent carries 180.
        assertEquals(Integer.valueOf(180), gateway.joinRequests.get(0));
        await(() -> text(scan, R.id.deviceScanCountText).startsWith("2 ")
                && text(scan, R.id.deviceScanUpdateCountText).startsWith("1 "));
        // The scan time left is sent again every 10 s.
        await(() -> gateway.joinRequests.contains(170));

        start.performClick();
        // Stopping sends a join request of 0 as the latest one, and the scan screen then starts
        // the result screen.
        await(() -> gateway.joinRequests.get(gateway.joinRequests.size() - 1) == 0);
        Intent result = shadowOf(scan).getNextStartedActivity();
        assertEquals(DeviceScanResultActivity.class.getName(), result.getComponent().getClassName());
        DeviceScanResultActivity found = open(DeviceScanResultActivity.class, result);
        RecyclerView rows = found.findViewById(R.id.baseRecyclerToolbarRecyclerView);
        List<String> names = titles(rows);
        Collections.sort(names);
        assertEquals(List.of("Lamp A", "Lamp B", "Light 1"), names);

        // The two new devices joined the gateway's network and have rows in DeviceInfoTable.
        List<String> stored = new ArrayList<>();
        // Group rows are skipped. Light 2, which was known before the scan, is among the stored
        // devices, and the gateway itself now reports five devices.
        for (Device device : db().getDevicesByGateway(connection.getGatewayDatabaseIndex())) {
            if (!device.isGroup()) stored.add(ByteUtils.bytesToStringWithoutNul(device.getDeviceName()));
        }
        Collections.sort(stored);
        assertEquals(List.of("Lamp A", "Lamp B", "Light 1", "Light 2"), stored);
        assertEquals(5, gateway.getDevices().size());

        // From the results: the row takes the device's new name, and goes with the device.
        rows.getChildAt(titles(rows).indexOf("Lamp A")).performClick();
        DeviceEditActivity editor = open(DeviceEditActivity.class, shadowOf(found).getNextStartedActivity());
        ((EditText) editor.findViewById(R.id.deviceEditDeviceName)).setText("Lamp C");
        editor.findViewById(R.id.deviceEditSave).performClick();
        await(() -> titles(rows).contains("Lamp C"));
        rows.getChildAt(titles(rows).indexOf("Lamp C")).performClick();
        open(DeviceEditActivity.class, shadowOf(found).getNextStartedActivity()).findViewById(R.id.deviceEditDelete).performClick();
        // Both counts are taken before the delete is confirmed, so the lines below can tell when
        // the table changes and check that the list hasn't changed yet.
        int storedRows = db().getDevicesByGateway(connection.getGatewayDatabaseIndex()).size(), listedRows = rows.getAdapter().getItemCount();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The answer comes on the app's receive thread: the row leaves the list on the main thread only.
        for (int i = 0; i < 200 && db().getDevicesByGateway(connection.getGatewayDatabaseIndex()).size() == storedRows; i++) Thread.sleep(25);
        // The loop above sleeps without idling the main looper, for up to 200 × 25 ms = 5 s, so
        // once the table row is gone the list still has its old count.
        assertEquals(listedRows, rows.getAdapter().getItemCount());
        // Idling inside titles lets the removal reach the list; the three results minus Lamp C
        // leave two rows.
        await(() -> titles(rows).size() == 2 && !titles(rows).contains("Lamp C"));
    }

    /**
     * The main looper is idled first so that pending adapter updates are bound before the titles
     * are read.
     */
    private static List<String> titles(RecyclerView rows) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            names.add(((TextView) rows.getChildAt(i).findViewById(R.id.deviceHolderTitleView)).getText().toString());
        }
        return names;
    }

    @Test
    public void remoteOrFullGatewayIsRefused() throws Exception {
        MainActivity main = open(MainActivity.class, loginToHome("Admin", "00000000"));
        tapSettingRow(main, R.string.scanDevice);
        DeviceScanActivity scan = open(DeviceScanActivity.class, shadowOf(main).getNextStartedActivity());
        Button start = scan.findViewById(R.id.deviceScanStartScan);
        gateway.joinRequests.clear();
        GatewayConnection connection = GatewayManager.getInstance().getGateways(false).get(0);
        scan.findViewById(R.id.deviceScanSelectGateway).performClick();
        Intent pick = shadowOf(scan).getNextStartedActivityForResult().intent;
        // The picker isn't opened: a result intent carrying the gateway's database index is built
        // by hand and delivered once for each gateway state.
        Intent picked = new Intent().putExtra("GatewayDatabaseIndex", connection.getGatewayDatabaseIndex());

        // While the connection reports remote, the pick disables the start button and shows a
        // toast; after the flag is cleared, the same pick enables it again.
        connection.setRemote(true);
        shadowOf(scan).receiveResult(pick, 1, picked);
        assertFalse(start.isEnabled());
        assertEquals(scan.getString(R.string.remote_gateway_currently_cannot_scan), ShadowToast.getTextOfLatestToast());
        connection.setRemote(false);
        shadowOf(scan).receiveResult(pick, 1, picked);
        assertTrue(start.isEnabled());

        // A gateway with Bluetooth holds 250 devices: with every number taken, scanning is refused.
        for (int num = 1; num <= 250; num++) {
            Device device = new Device();
            device.setGatewayDatabaseIndex(connection.getGatewayDatabaseIndex());
            // Each number from 1 to 250 serves as both the device number and the address, with
            // endpoint 1, and is inserted directly into the table.
            device.setNum(ByteUtils.shortToBytes(num));
            device.setDeviceAddress(ByteUtils.shortToBytes(num));
            device.setEndPoint((byte) 1);
            db().insertDevice(device);
        }
        // Picking the full gateway again disables start and shows the no_device_foundf message,
        // formatted with the gateway name and the area string.
        shadowOf(scan).receiveResult(pick, 1, picked);
        assertFalse(start.isEnabled());
        assertEquals(String.format(scan.getString(R.string.no_device_foundf), connection.getGatewayNameText(), scan.getString(R.string.area)),
                ShadowToast.getTextOfLatestToast());
        // No join request reached the gateway across all three picks.
        assertTrue(gateway.joinRequests.isEmpty());
    }
}
