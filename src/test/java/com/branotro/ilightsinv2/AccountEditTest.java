/*
 * Edits the account User three times through AccountEditActivity. First only its devices change,
 * and the password must survive. Then one commit renames it, sets a new password and turns on
 * remote access, and the account must keep its number 2 and its two members. Last, remote access
 * is turned off without a password, after which re-picking devices and turning remote on again
 * must still keep the password.
 */
package com.branotro.ilightsinv2;

import com.branotro.ilightsinv2.activity.AccountEditActivity;
import com.branotro.ilightsinv2.activity.SubAccountManageActivity;
import com.branotro.ilightsinv2.connection.GatewayManager;
import com.branotro.ilightsinv2.device.Gateway;
import com.branotro.ilightsinv2.util.ByteUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.GatewayStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Editing the sub-account User: its devices (SetAccountPacket, the password kept), then a new
 * name (short SetAccountPacket), password (PasswordChangePacket 0x32) and remote access (LoginPacket 0x36).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountEditTest extends AccountsTestBase {
    @Test
    public void editsDevicesNamePasswordAndPermission() throws Exception {
        SubAccountManageActivity list = accounts();
        AccountEditActivity editor = edit(list, "User");
        pickArea(editor, "Living room");
        // Only the device choice changes here, so the commit must not reset the password.
        commit(editor);
        await(() -> gateway.getAccount("User").members.size() == 2);
        assertEquals("11111111", gateway.getAccount("User").password);

        // The editor lists the devices the app stores from the gateway's reply.
        await(() -> db().getAccountDevices(stored("User")).size() == 2);
        AccountEditActivity again = edit(list, "User");
        type(again, R.id.accountEditAccountEdit, "Guest");
        again.findViewById(R.id.accountEditSetPassword).performClick();
        type(again, R.id.accountEditPasswordEdit, "33333333");
        type(again, R.id.accountEditPasswordAgainEdit, "33333333");
        again.findViewById(R.id.accountEditRemoteSupportLayout).performClick();
        commit(again);
        // All three changes are awaited together because the gateway receives them as separate
        // packets.
        await(() -> gateway.getAccount("Guest") != null && "33333333".equals(gateway.getAccount("Guest").password)
                && (gateway.getAccount("Guest").permission & 1) == 1);
        assertNull(gateway.getAccount("User"));
        GatewayStandIn.Account guest = gateway.getAccount("Guest");
        // A rename keeps the account number and moves the members under the new name.
        assertEquals(2, guest.num);
        assertEquals(2, guest.members.size());
        await(() -> child(rows(list), R.id.deviceHolderTitleView, "Guest") != null);

        // Remote access off without a new password, then a device re-pick (remote access on again):
        // the gateway keeps Guest's password.
        AccountEditActivity remote = edit(list, "Guest");
        remote.findViewById(R.id.accountEditRemoteSupportLayout).performClick();
        commit(remote);
        await(() -> (gateway.getAccount("Guest").permission & 1) == 0);
        // The list reloads the account from the app's tables once the reply is stored there.
        await(() -> (stored("Guest").permission & 1) == 0);
        AccountEditActivity repick = edit(list, "Guest");
        pickArea(repick, "Living room");
        // This tap turns remote access back on, since it was stored as off.
        repick.findViewById(R.id.accountEditRemoteSupportLayout).performClick();
        commit(repick);
        await(() -> (gateway.getAccount("Guest").permission & 1) == 1);
        assertEquals("33333333", gateway.getAccount("Guest").password);
        assertEquals(2, gateway.getAccount("Guest").members.size());
    }

    /** The app's record of the account named name, as the list passes it to the editor. */
    private static Gateway stored(String name) {
        return GatewayManager.getInstance().getAccountsByName(ByteUtils.stringToBytes(name, 24), false).get(0);
    }
}
