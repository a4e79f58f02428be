package com.branotro.ilightsinv2;

import com.branotro.ilightsinv2.activity.AccountEditActivity;
import com.branotro.ilightsinv2.activity.SubAccountManageActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.GatewayStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * J51: editing the sub-account User: its devices (SetAccountPacket, the password kept), then a new
 * name (short SetAccountPacket), password (PasswordChangePacket 0x32) and remote access (LoginPacket 0x36).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountEditTest extends AccountsTestBase {
    @Test
    public void editsDevicesNamePasswordAndPermission() throws Exception {
        SubAccountManageActivity list = accounts();
        AccountEditActivity editor = edit(list, "User");
        pickArea(editor, "Living room");
        commit(editor);
        await(() -> gateway.getAccount("User").members.size() == 2);
        assertEquals("11111111", gateway.getAccount("User").password);

        AccountEditActivity again = edit(list, "User");
        type(again, R.id.accountEditAccountEdit, "Guest");
        again.findViewById(R.id.accountEditSetPassword).performClick();
        type(again, R.id.accountEditPasswordEdit, "33333333");
        type(again, R.id.accountEditPasswordAgainEdit, "33333333");
        again.findViewById(R.id.accountEditRemoteSupportLayout).performClick();
        commit(again);
        await(() -> gateway.getAccount("Guest") != null && "33333333".equals(gateway.getAccount("Guest").password)
                && (gateway.getAccount("Guest").permission & 1) == 1);
        assertNull(gateway.getAccount("User"));
        GatewayStandIn.Account guest = gateway.getAccount("Guest");
        assertEquals(2, guest.num);
        assertEquals(2, guest.members.size());
        await(() -> child(rows(list), R.id.deviceHolderTitleView, "Guest") != null);
    }
}
