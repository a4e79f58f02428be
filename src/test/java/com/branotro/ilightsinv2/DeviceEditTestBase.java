/*
 * Shared steps for the device edit tests: log in as Admin, trigger the areas pull-to-refresh and
 * record the first gateway's database index. Later steps find devices by name among that gateway's
 * rows and open DeviceEditActivity on one. gatewayIndex is set only by loginAndSync, so
 * tableDevice and openEditor must come after it.
 */
package com.branotro.ilightsinv2;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.branotro.ilightsinv2.activity.AreaFragment;
import com.branotro.ilightsinv2.activity.DeviceEditActivity;
import com.branotro.ilightsinv2.activity.MainActivity;
import com.branotro.ilightsinv2.application.MyApplication;
import com.branotro.ilightsinv2.connection.GatewayManager;
import com.branotro.ilightsinv2.data.DatabaseHelper;
import com.branotro.ilightsinv2.device.Device;
import com.branotro.ilightsinv2.util.ByteUtils;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Device edit tests: log in, pull the stand-in's devices into the tables, and open the
 * edit screen with the extras DeviceListActivity passes it.
 */
public abstract class DeviceEditTestBase extends StandInTest {
    /**
     * Database index of the first gateway from GatewayManager; zero until loginAndSync runs.
     */
    protected int gatewayIndex;

    protected static DatabaseHelper db() {
        return ((MyApplication) RuntimeEnvironment.getApplication()).databaseHelper;
    }

    /** Logs in as Admin and syncs, until the device named deviceName is in DeviceInfoTable. */
    protected void loginAndSync(String deviceName) throws InterruptedException {
        MainActivity main = open(MainActivity.class, loginToHome("Admin", "00000000"));
        AreaFragment areas = (AreaFragment) main.getSupportFragmentManager().findFragmentById(R.id.mainContent);
        SwipeRefreshLayout pull = main.findViewById(R.id.fragmentSwipeRefreshLayout);
        // Marks the layout as refreshing before calling onRefresh, the same state a real pull
        // leaves it in.
        pull.setRefreshing(true);
        areas.onRefresh(pull);
        gatewayIndex = GatewayManager.getInstance().getGateways(false).get(0).getGatewayDatabaseIndex();
        // Returns once the named device has a row, without waiting for the refresh to stop, so
        // other rows may still be arriving.
        await(() -> tableDevice(deviceName) != null);
    }

    protected Device tableDevice(String deviceName) {
        for (Device device : db().getDevicesByGateway(gatewayIndex)) {
            // Names are stored as byte arrays; the conversion drops NUL bytes before the
            // comparison.
            if (deviceName.equals(ByteUtils.bytesToStringWithoutNul(device.getDeviceName()))) return device;
        }
        // Null when no row of this gateway has the name; callers use this to wait for a row to
        // appear or vanish.
        return null;
    }

    protected DeviceEditActivity openEditor(String deviceName) {
        // An unknown name puts a null Device extra, so callers open the editor only for names
        // already in the table.
        Intent intent = new Intent().putExtra("diverType", 0).putExtra("Device", tableDevice(deviceName));
        return open(DeviceEditActivity.class, intent);
    }

    /** Confirms the dialog showing now. */
    protected static void confirmDialog() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the work the positive button posts has run before the caller
        // continues.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
