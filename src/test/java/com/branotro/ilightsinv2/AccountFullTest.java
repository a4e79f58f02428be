/*
 * Fills every account number the gateway offers, then tries to add one more through the editor.
 * The editor must show a toast ending in "has no free account number", and Guest must not reach
 * the gateway.
 */
package com.branotro.ilightsinv2;

import com.branotro.ilightsinv2.activity.AccountEditActivity;
import com.branotro.ilightsinv2.activity.SubAccountManageActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A gateway whose account numbers 2-11 are all taken gets no new account; the editor says so. */
@RunWith(RobolectricTestRunner.class)
public class AccountFullTest extends AccountsTestBase {
    @Test
    public void fullGatewayIsReported() throws Exception {
        // Numbers 3 to 11 are added here, so that together with User at 2 the ten numbers from 2
        // to 11 are all in use.
        for (int i = 3; i <= 11; i++) gateway.addAccount("Sub " + i, "12345678");
        SubAccountManageActivity list = accounts();
        // Ten rows, one for each taken number from 2 to 11, show that the list has loaded the full
        // set before the add menu is used.
        await(() -> rows(list).getAdapter().getItemCount() == 10);
        org.robolectric.Shadows.shadowOf(list).clickMenuItem(R.id.add_dev);
        AccountEditActivity editor = next(list, AccountEditActivity.class);
        pickArea(editor, "Living room");
        type(editor, R.id.accountEditAccountEdit, "Guest");
        type(editor, R.id.accountEditPasswordEdit, "12345678");
        type(editor, R.id.accountEditPasswordAgainEdit, "12345678");
        commit(editor);
        String toast = String.valueOf(ShadowToast.getTextOfLatestToast());
        assertTrue(toast, toast.endsWith("has no free account number"));
        // The pause gives any packet that was sent anyway time to reach the gateway, so the
        // absence check below is meaningful.
        Thread.sleep(500);
        assertNull(gateway.getAccount("Guest"));
    }
}
