/*
 * Copies the data of a gateway that has gone offline onto a second, empty gateway and checks both
 * sides. First both gateways are found and synced, so the tables hold the old gateway's three
 * records and an area. The old gateway is then stopped, and the test walks from a fresh login
 * through the gateway list and edit screen to the selection screen. A first copy, with the
 * replacement limited to one device, must fail and leave the tables untouched. A second copy, with
 * room for 255, must succeed, close the screen, and move the devices, group, area and network
 * settings to the replacement, removing the old gateway's row.
 */
package com.branotro.ilightsinv2;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.branotro.ilightsinv2.activity.GatewayEditActivity;
import com.branotro.ilightsinv2.activity.GatewayListActivity;
import com.branotro.ilightsinv2.activity.GatewaySelectedActivity;
import com.branotro.ilightsinv2.activity.MainActivity;
import com.branotro.ilightsinv2.application.MyApplication;
import com.branotro.ilightsinv2.connection.GatewayConnection;
import com.branotro.ilightsinv2.connection.GatewayManager;
import com.branotro.ilightsinv2.data.DatabaseHelper;
import com.branotro.ilightsinv2.device.Device;
import com.branotro.ilightsinv2.util.ByteUtils;
import java.util.ArrayList;
import java.util.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import standin.GatewayStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The data of a dead gateway (the stand-in, synced, then stopped; a new login lists it off,
 * and its edit screen offers the copy) is copied to an empty
 * replacement (a second stand-in on 58906, started before the app so the app's listener there
 * fails as on 58907). A replacement that refuses a record ends the copy (BackupFailedEvent) and
 * leaves the tables alone; a second try copies everything and moves the tables to it.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayCopyTest extends GatewayScreens {
    /**
     * Shared by the class: started before any test and stopped after all of them.
     */
    private static GatewayStandIn replacement;

    @BeforeClass
    public static void startReplacement() throws Exception {
        replacement = new GatewayStandIn(58906, 58888, true);
        replacement.start();
    }

    @AfterClass
    public static void stopReplacement() {
        replacement.stop();
    }

    /**
     * Finds the app's connection by local port, 58907 for the old gateway and 58906 for the
     * replacement; an unknown port fails the test at once.
     */
    private static GatewayConnection connectionOn(int port) {
        for (GatewayConnection c : GatewayManager.getInstance().getGateways(false)) {
            if (c.getGatewayInfo().localPort == port) return c;
        }
        throw new AssertionError("no gateway on " + port);
    }

    private static List<String> names(List<Device> devices) {
        List<String> out = new ArrayList<>();
        // Drops the NUL bytes of each stored name, so the names compare with plain strings.
        for (Device d : devices) out.add(ByteUtils.bytesToStringWithoutNul(d.getDeviceName()));
        return out;
    }

    /** Taps the replacement's row and confirms both messages; returns the screen's round dialog count before. */
    private void copyTo(GatewaySelectedActivity screen) throws InterruptedException {
        RecyclerView list = screen.findViewById(R.id.baseRecyclerToolbarRecyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("only the empty gateway qualifies", 1, list.getAdapter().getItemCount());
        list.getChildAt(0).performClick();
        // Two confirmations follow the row click, each being the latest dialog; draining the
        // looper makes sure the second dialog exists before it is fetched.
        for (int i = 0; i < 2; i++) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void deadGatewayDataGoesToTheReplacement() throws Exception {
        // Both gateways must be known before the login that follows.
        searchBoth();
        MainActivity main = loginHome();

        DatabaseHelper db = ((MyApplication) RuntimeEnvironment.getApplication()).databaseHelper;
        // Both indices are read now, before the copy changes the tables, and reused for every
        // later check.
        int oldIndex = connectionOn(58907).getGatewayDatabaseIndex();
        int newIndex = connectionOn(58906).getGatewayDatabaseIndex();
        // A one-element array lets the lambda set the flag; the callback returns kotlin.Unit
        // because syncGateways takes a Kotlin function.
        boolean[] synced = {false};
        main.syncGateways(() -> { synced[0] = true; return kotlin.Unit.INSTANCE; });
        // Waits for the callback, for the old gateway's three records and for at least one area in
        // the tables.
        await(() -> synced[0] && db.getDevicesByGateway(oldIndex).size() == 3
                && !db.getAreaList(oldIndex, connectionOn(58907).getAccountDatabaseIndex()).isEmpty());
        // Stopped only once the tables hold its data, so there is something to copy.
        gateway.stop();

        // A login with the old gateway stopped leaves it off; its edit screen offers the copy.
        GatewayListActivity list = openGatewayList(loginHome());
        // offRow finds the row shown as offline; clicking it starts the edit screen.
        offRow(list).performClick();
        GatewayEditActivity edit = open(GatewayEditActivity.class, shadowOf(list).getNextStartedActivity());
        edit.findViewById(R.id.gatewayDataCopy).performClick();
        GatewaySelectedActivity screen = open(GatewaySelectedActivity.class, shadowOf(edit).getNextStartedActivity());

        // A replacement with room for one record refuses the second: the copy fails, the tables stay.
        replacement.maxDevices = 1;
        copyTo(screen);
        await(() -> main.getString(R.string.gatewayDataCopyFailed).equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the selection screen stays open, so the second try can reuse it.
        assertFalse(screen.isFinishing());
        assertEquals(3, db.getDevicesByGateway(oldIndex).size());
        // Nothing is filed under the replacement after the failure: no partial move takes place.
        assertTrue(db.getDevicesByGateway(newIndex).isEmpty());

        // Room for all three records.
        replacement.maxDevices = 255;
        copyTo(screen);
        // The copy is done only once the screen is closing and the success toast has been shown.
        await(() -> screen.isFinishing()
                && main.getString(R.string.gatewayDataCopySuccess).equals(ShadowToast.getTextOfLatestToast()));

        // The list it returns to shows the replacement alone, online, with the two copied lights.
        await(() -> gatewayRows(list).getChildCount() == 1);
        assertNull(offRow(list));
        // The subtitle counts the two lights; the group record is not counted.
        assertEquals("2", ((TextView) gatewayRows(list).getChildAt(0).findViewById(R.id.deviceHolderSubtitleView)).getText().toString());

        // The replacement holds the old gateway's network, records, group and area.
        assertEquals(gateway.panId, replacement.panId);
        assertEquals(gateway.channel, replacement.channel);
        List<String> copied = new ArrayList<>();
        for (GatewayStandIn.Device d : replacement.getDevices()) copied.add(d.name + "@" + d.address + "/" + d.endPoint);
        // Names, addresses and end points are kept: the lights at addresses 1 and 2 on end point
        // 1, and the group at address 3 on end point 255.
        assertEquals(List.of("Light 1@1/1", "Light 2@2/1", "Group 1@3/255"), copied);
        GatewayStandIn.Group group = replacement.getGroups().get(0);
        assertEquals(3, group.address);
        assertEquals(2, group.members.size());
        GatewayStandIn.Area area = replacement.getAreas().get(0);
        assertEquals("Living room", area.name);
        assertEquals(2, area.members.size());

        // The tables now file the old gateway's data under the replacement.
        assertEquals(List.of("Light 1", "Light 2", "Group 1"), names(db.getDevicesByGateway(newIndex)));
        assertTrue(db.getDevicesByGateway(oldIndex).isEmpty());
        // The old gateway's row is gone from the tables entirely.
        assertNull(db.getGatewayByIndex(oldIndex));
        assertEquals(1, db.getAreaList(newIndex, connectionOn(58906).getAccountDatabaseIndex()).size());
    }
}
