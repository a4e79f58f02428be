/*
 * Opens the sub-account list and checks its one row is User, then adds Guest on the gateway, runs
 * a sync and waits until a Guest row appears and the row count reaches two.
 */
package com.branotro.ilightsinv2;

import com.branotro.ilightsinv2.activity.SubAccountManageActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The sub-accounts row lists the gateway's accounts but Admin, and an account the sync reads appears on AccountListUpdateEvent. */
@RunWith(RobolectricTestRunner.class)
public class SubAccountListTest extends AccountsTestBase {
    @Test
    public void listsSubAccountsAndRefreshes() throws Exception {
        SubAccountManageActivity list = accounts();
        assertNotNull(child(rows(list), R.id.deviceHolderTitleView, "User"));
        // A count of one shows that User is the only row, so Admin is not listed.
        assertEquals(1, rows(list).getAdapter().getItemCount());

        gateway.addAccount("Guest", "22222222");
        sync();
        // The new row appears only after the sync, so the test waits for it before counting rows.
        await(() -> child(rows(list), R.id.deviceHolderTitleView, "Guest") != null);
        assertEquals(2, rows(list).getAdapter().getItemCount());
    }
}
