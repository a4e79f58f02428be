/*
 * Logs in and syncs the home so the gateway's devices reach the tables. It then reads the three
 * texts of the first gateway row and taps it, checking which activity the list starts next.
 */
package com.branotro.ilightsinv2;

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

/** The gateways row of the home lists the stand-in as a local gateway with its devices; a tap opens its edit screen. */
@RunWith(RobolectricTestRunner.class)
public class GatewayListTest extends GatewayScreens {
    @Test
    public void localGatewayIsListedWithItsDeviceCount() throws Exception {
        MainActivity main = open(MainActivity.class, loginToHome("Admin", "00000000"));
        sync(main);
        // The stored gateway's index keys the device query. Waiting for two devices there means
        // the row's subtitle is read only after the sync has written them.
        int index = database().getAllGateways().get(0).databaseIndex;
        await(() -> database().getDevicesWithEndpoint(index).size() == 2);
        GatewayListActivity list = openGatewayList(main);
        // gatewayRows lays the list out first, so the view holder at position 0 exists and can be
        // cast and read.
        DeviceHolder row = (DeviceHolder) gatewayRows(list).findViewHolderForAdapterPosition(0);
        assertEquals("StandIn Gateway", row.titleView.getText().toString());
        assertEquals(list.getString(R.string.login_lan), row.valueText.getText().toString());
        assertEquals("2", row.subtitleView.getText().toString());
        row.itemView.performClick();
        assertEquals(GatewayEditActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }
}
