/*
 * Logs in as Admin, opens the home screen and drives a pull-to-refresh on the area fragment, then
 * checks both the list and the database. After the single area row shows Living room, it reads the
 * gateway's devices from DatabaseHelper. The non-group devices must be Light 1 and Light 2 of type
 * 1, and Group 1 must hold both. The first area must also list both, and the gateway must have two
 * accounts.
 */
package com.branotro.ilightsinv2;

import android.os.Looper;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.branotro.ilightsinv2.activity.AreaFragment;
import com.branotro.ilightsinv2.activity.MainActivity;
import com.branotro.ilightsinv2.application.MyApplication;
import com.branotro.ilightsinv2.connection.GatewayConnection;
import com.branotro.ilightsinv2.connection.GatewayManager;
import com.branotro.ilightsinv2.data.DataRecords;
import com.branotro.ilightsinv2.data.DatabaseHelper;
import com.branotro.ilightsinv2.device.AreaInfo;
import com.branotro.ilightsinv2.device.Device;
import com.branotro.ilightsinv2.util.ByteUtils;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A pull on a home list reads the gateway's data into the tables (the stand-in's two lights, group and area). */
@RunWith(RobolectricTestRunner.class)
public class SyncTest extends StandInTest {
    /**
     * Names come back as byte arrays, so each one is converted through ByteUtils before it is
     * compared with plain strings.
     */
    private static String name(byte[] bytes) {
        return ByteUtils.bytesToStringWithoutNul(bytes);
    }

    @Test
    public void pullToRefreshFillsTheTablesAndListsTheArea() throws Exception {
        MainActivity main = open(MainActivity.class, loginToHome("Admin", "00000000"));
        AreaFragment areas = (AreaFragment) main.getSupportFragmentManager().findFragmentById(R.id.mainContent);
        SwipeRefreshLayout pull = main.findViewById(R.id.fragmentSwipeRefreshLayout);
        // The spinner is set by hand because onRefresh is called directly, not by a swipe; its
        // clearing then marks the end of the refresh.
        pull.setRefreshing(true);
        areas.onRefresh(pull);
        RecyclerView list = main.findViewById(R.id.fragmentRecyclerView);
        await(() -> list.getAdapter().getItemCount() == 1 && !pull.isRefreshing());
        // Idling the main looper lets the adapter bind the row's views before its title is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Living room", ((TextView) list.getChildAt(0).findViewById(R.id.areaIconTitle)).getText().toString());

        DatabaseHelper db = ((MyApplication) RuntimeEnvironment.getApplication()).databaseHelper;
        GatewayConnection connection = GatewayManager.getInstance().getGateways(false).get(0);
        int gatewayIndex = connection.getGatewayDatabaseIndex();
        List<String> lights = new ArrayList<>();
        Device group = null;
        // The loop keeps the last group it sees; if there is none, group stays null and the name
        // check below fails with a NullPointerException.
        for (Device device : db.getDevicesByGateway(gatewayIndex)) {
            if (device.isGroup()) group = device;
            else {
                lights.add(name(device.getDeviceName()));
                assertEquals("dimmable light", 1, device.getDeviceType());
            }
        }
        assertEquals(List.of("Light 1", "Light 2"), lights);
        assertEquals("Group 1", name(group.getDeviceName()));
        List<String> members = new ArrayList<>();
        for (Device device : db.getDevicesInGroupsOfGateway(group.getDatabaseIndex(), gatewayIndex)) {
            members.add(name(device.getDeviceName()));
        }
        assertEquals(List.of("Light 1", "Light 2"), members);
        // Areas are looked up by gateway and by the connection's account index, and only the first
        // area is checked.
        AreaInfo area = db.getAreaList(gatewayIndex, connection.getAccountDatabaseIndex()).get(0);
        List<String> inArea = new ArrayList<>();
        // Area records hold device indexes, so each one is turned back into a device to compare
        // names.
        for (DataRecords.AreaDeviceRecord record : db.getAreaDevices(area)) {
            inArea.add(name(db.getDeviceByIndex(record.getDeviceDatabaseIndex()).getDeviceName()));
        }
        assertEquals(List.of("Light 1", "Light 2"), inArea);
        assertEquals("both accounts of the gateway", 2, db.getAccountList(gatewayIndex).size());
    }

}
