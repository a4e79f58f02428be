/*
 * Removes the account User through its row's long-press dialog and its confirmation. The test then
 * waits for the gateway, the list and the app's tables to drop it. A login with User's old
 * password must then show the account-not-found message, start no activity, and leave the list
 * empty.
 */
package com.branotro.ilightsinv2;

import android.app.AlertDialog;
import com.branotro.ilightsinv2.activity.LoginActivity;
import com.branotro.ilightsinv2.activity.SubAccountManageActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Deleting the sub-account User (long press, confirm): the gateway drops it, the list follows, its login is refused. */
@RunWith(RobolectricTestRunner.class)
public class AccountDeleteTest extends AccountsTestBase {
    @Test
    public void deletesTheAccount() throws Exception {
        SubAccountManageActivity list = accounts();
        // The long press opens the row's dialog, where delete_device is chosen and then confirmed.
        child(rows(list), R.id.deviceHolderTitleView, "User").performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.delete_device).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> gateway.getAccount("User") == null);
        await(() -> rows(list).getAdapter().getItemCount() == 0);
        // The tables must hold no account numbered 2 for this gateway any more.
        assertNull(db().getAccountByNum(gatewayIndex, new byte[24], (byte) 2));

        search();
        LoginActivity login = login("User", "11111111");
        // The refusal arrives as an AlertDialog, so the test polls until its message matches.
        await(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && login.getString(R.string.accountisnohave).equals(String.valueOf(shadowOf(dialog).getMessage()));
        });
        // peek checks that nothing was started without consuming the queue.
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertEquals(0, rows(list).getAdapter().getItemCount());
    }
}
