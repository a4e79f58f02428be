/*
 * Opens the device list from the home settings row before any sync and checks that it is empty.
 * After a sync it reads the laid-out rows for titles and the gateway name as subtitle. A tap on a
 * row is checked through the next started intent. With the gateway connection marked remote, the
 * same tap starts nothing and shows a toast instead.
 */
package com.branotro.ilightsinv2;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.branotro.ilightsinv2.activity.DeviceEditActivity;
import com.branotro.ilightsinv2.activity.DeviceListActivity;
import com.branotro.ilightsinv2.activity.MainActivity;
import com.branotro.ilightsinv2.connection.GatewayConnection;
import com.branotro.ilightsinv2.connection.GatewayManager;
import com.branotro.ilightsinv2.device.Device;
import com.branotro.ilightsinv2.util.ByteUtils;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device list (DeviceInfoTable) fills when a sync reads the gateway's devices; a tap on a
 * device of a local gateway opens its edit screen. The only test of its class: the list reads
 * through GatewayManager.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest extends StandInTest {
    @Test
    public void syncFillsTheListAndATapOpensTheDevice() throws Exception {
        MainActivity main = open(MainActivity.class, loginToHome("Admin", "00000000"));
        DeviceScanTest.tapSettingRow(main, R.string.deviceListRow);
        DeviceListActivity list = open(DeviceListActivity.class, shadowOf(main).getNextStartedActivity());
        RecyclerView rows = list.findViewById(R.id.baseRecyclerToolbarRecyclerView);
        // Nothing has been synced yet, so the list is empty.
        assertEquals(0, rows.getAdapter().getItemCount());

        DeviceScanTest.sync(main);
        await(() -> rows.getAdapter().getItemCount() == 2);
        // Idles so the RecyclerView lays out its children; the loop reads child views, not the
        // adapter.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            names.add(((TextView) rows.getChildAt(i).findViewById(R.id.deviceHolderTitleView)).getText().toString());
            assertEquals(gateway.getName(),
                    ((TextView) rows.getChildAt(i).findViewById(R.id.deviceHolderSubtitleView)).getText().toString());
        }
        // Light 1 is the first row, which the tap below relies on.
        assertEquals(List.of("Light 1", "Light 2"), names);

        rows.getChildAt(0).performClick();
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(DeviceEditActivity.class.getName(), edit.getComponent().getClassName());
        // The default is -1, so a missing extra fails the check.
        assertEquals(0, edit.getIntExtra("diverType", -1));
        assertEquals("Light 1", ByteUtils.bytesToStringWithoutNul(((Device) edit.getSerializableExtra("Device")).getDeviceName()));

        // A remote gateway's devices are not edited from here.
        GatewayConnection connection = GatewayManager.getInstance().getGateways(false).get(0);
        // The flag is set on the connection GatewayManager.getInstance() hands out, so it is
        // cleared again below before the test ends.
        connection.setRemote(true);
        rows.getChildAt(1).performClick();
        assertNull(shadowOf(list).getNextStartedActivity());
        assertEquals(list.getString(R.string.canNotModifyDeviceInRemoteMode), ShadowToast.getTextOfLatestToast());
        connection.setRemote(false);
    }
}
