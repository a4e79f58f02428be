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

/**
 * J05, remote: a gateway stored under another Wi-Fi is reached through the relay it advertised
 * (the stand-in's relay port), and listed as remote with the devices synced that way.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayRemoteTest extends GatewayScreens {
    @Test
    public void gatewayOfAnotherWifiIsReachedThroughTheRelay() throws Exception {
        search();
        database().getDb().execSQL("UPDATE GatewayInfoTable SET SSID = ?", new Object[]{"ElsewhereWifi"});
        LoginActivity login = login("Admin", "00000000");
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        MainActivity main = open(MainActivity.class, shadowOf(login).getNextStartedActivity());
        sync(main);
        int index = database().getAllGateways().get(0).databaseIndex;
        await(() -> database().getDevicesWithEndpoint(index).size() == 2);
        GatewayListActivity list = openGatewayList(main);
        DeviceHolder row = (DeviceHolder) gatewayRows(list).findViewHolderForAdapterPosition(0);
        assertEquals(list.getString(R.string.login_server), row.valueText.getText().toString());
        assertEquals("2", row.subtitleView.getText().toString());
    }
}
