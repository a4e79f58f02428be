/*
 * Rewrites the stored SSID so the app treats the found gateway as being on another Wi-Fi. It then
 * logs in, checks the gateway's relay counter and reads the first list row. Next it stops
 * GatewayStandIn, sends a reboot packet directly on the remote connection and waits for the edit
 * screen's timeout text, then logs in again expecting the offline toast. The steps must run in
 * this order, since the edit screen has to be open before the gateway goes silent.
 */
package com.branotro.ilightsinv2;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import com.branotro.ilightsinv2.activity.GatewayEditActivity;
import com.branotro.ilightsinv2.activity.GatewayListActivity;
import com.branotro.ilightsinv2.activity.LoginActivity;
import com.branotro.ilightsinv2.activity.MainActivity;
import com.branotro.ilightsinv2.command.RebootPacket;
import com.branotro.ilightsinv2.connection.GatewayConnection;
import com.branotro.ilightsinv2.connection.GatewayManager;
import com.branotro.ilightsinv2.viewholder.DeviceHolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Remote: a gateway stored under another Wi-Fi is reached through the relay it advertised
 * (the stand-in's relay port), and listed as remote with the count of its stored devices (the home's
 * sync skips remote gateways); once it stops answering, a firmware step times out as on the local
 * network and a login tells that it is offline.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayRemoteTest extends GatewayScreens {
    @Test
    public void gatewayOfAnotherWifiIsReachedThroughTheRelay() throws Exception {
        search();
        // The UPDATE has no WHERE clause, so it changes the SSID of every stored gateway. Any
        // value other than the one the app reads sends the login through the relay.
        database().getDb().execSQL("UPDATE GatewayInfoTable SET SSID = ?", new Object[]{"ElsewhereWifi"});
        LoginActivity login = login("Admin", "00000000");
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        MainActivity main = open(MainActivity.class, shadowOf(login).getNextStartedActivity());
        assertTrue("the login went through the relay", gateway.relayed > 0);
        GatewayListActivity list = openGatewayList(main);
        DeviceHolder row = (DeviceHolder) gatewayRows(list).findViewHolderForAdapterPosition(0);
        assertEquals(list.getString(R.string.login_server), row.valueText.getText().toString());
        int index = database().getAllGateways().get(0).databaseIndex;
        // The expected subtitle is the device count read from the database rather than a fixed
        // number.
        assertEquals(String.valueOf(database().getDevicesWithEndpoint(index).size()), row.subtitleView.getText().toString());

        // Remote: a firmware step that gets no answer through the relay ends as a local one does:
        // the gateway's screen asks for the image again.
        gatewayRows(list).getChildAt(0).performClick();
        GatewayEditActivity edit = open(GatewayEditActivity.class, shadowOf(list).getNextStartedActivity());
        // The gateway is stopped only after the edit screen is open, so that screen is alive to
        // show the timeout text.
        gateway.stop();
        GatewayConnection remote = GatewayManager.getInstance().getGateways(false).get(0);
        // The packet goes directly on the first connection GatewayManager returns for false. With
        // the gateway stopped, no answer comes back through the relay.
        remote.sendPacket(RebootPacket.Companion.createReboot(remote, new byte[2], new byte[2], new byte[4], new byte[2]), false);
        await(() -> edit.getString(R.string.dialog_require_url_again).equals(((TextView) edit.findViewById(R.id.gatewayEditCC2538Update)).getText().toString()));

        // Remote, no answer through the relay: the remote gateway is offline.
        LoginActivity offline = login("Admin", "00000000");
        // The offline state is reported by a toast, not a dialog, so the latest toast text is what
        // is awaited.
        await(() -> offline.getString(R.string.remoteGatewayOffline).equals(ShadowToast.getTextOfLatestToast()));
    }
}
