/*
 * Drives the account editor end to end against the gateway object. It opens the editor from the
 * list's add menu, picks an area, and commits with mismatched passwords, which must leave the
 * gateway unchanged. It then fixes the password, turns on remote access, and commits again. The
 * test waits for the gateway, the list and finally a login as the new account, which must start
 * MainActivity.
 */
package com.branotro.ilightsinv2;

import android.content.Intent;
import com.branotro.ilightsinv2.activity.AccountEditActivity;
import com.branotro.ilightsinv2.activity.LoginActivity;
import com.branotro.ilightsinv2.activity.MainActivity;
import com.branotro.ilightsinv2.activity.SubAccountManageActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import standin.GatewayStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A new sub-account (name, password twice, remote access, the devices of an area) is refused
 * while the passwords differ, then written to the gateway (SetAccountPacket 0x30); it can log in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountCreateTest extends AccountsTestBase {
    @Test
    public void createsAnAccountThatCanLogIn() throws Exception {
        SubAccountManageActivity list = accounts();
        // The add menu item is what opens an empty AccountEditActivity.
        shadowOf(list).clickMenuItem(R.id.add_dev);
        AccountEditActivity editor = next(list, AccountEditActivity.class);
        pickArea(editor, "Living room");
        type(editor, R.id.accountEditAccountEdit, "Guest");
        type(editor, R.id.accountEditPasswordEdit, "12345678");
        type(editor, R.id.accountEditPasswordAgainEdit, "87654321");
        commit(editor);
        // commit idles the main looper, so the mismatch toast is already shown when this runs.
        assertEquals(editor.getString(R.string.theTwoPasswordIsDifferent), ShadowToast.getTextOfLatestToast());
        assertNull(gateway.getAccount("Guest"));

        // Only the second field is corrected; the name and the picked area carry over from the
        // refused attempt.
        type(editor, R.id.accountEditPasswordAgainEdit, "12345678");
        // One tap on the remote support row sets bit 0 of the permission, which is checked below.
        editor.findViewById(R.id.accountEditRemoteSupportLayout).performClick();
        commit(editor);
        // The wait covers both the account's arrival and its full member list, since the picked
        // area holds two devices.
        await(() -> gateway.getAccount("Guest") != null && gateway.getAccount("Guest").members.size() == 2);
        GatewayStandIn.Account guest = gateway.getAccount("Guest");
        assertEquals("12345678", guest.password);
        assertEquals(1, guest.permission & 1);
        // The first member pair must match exactly, in order.
        assertArrayEquals(new int[]{0x0001, 1}, guest.members.get(0));
        await(() -> child(rows(list), R.id.deviceHolderTitleView, "Guest") != null);

        // A fresh search followed by a login shows that the gateway accepts the stored name and
        // password.
        search();
        LoginActivity login = login("Guest", "12345678");
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent started = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }
}
