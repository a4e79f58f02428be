/*
 * Checks that the life hours typed into a group's params dialog reach the gateway as group
 * attributes. It also checks that the value is stored in the group's local params3 bytes. The flow
 * is syncedHome, then editGroup, then the params menu item, then the dialog.
 */
package com.branotro.ilightsinv2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import com.branotro.ilightsinv2.activity.GroupEditActivity;
import com.branotro.ilightsinv2.device.Device;
import com.branotro.ilightsinv2.util.ByteUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** Group settings are written to the group address and kept in DeviceInfoTable. */
@RunWith(RobolectricTestRunner.class)
public class GroupParamsTest extends GroupsTestBase {
    @Test
    public void writesLifeHoursToTheGroup() throws Exception {
        syncedHome();
        GroupEditActivity edit = editGroup("Group 1");
        shadowOf(edit).clickMenuItem(R.id.action_params);
        // The menu handler builds the dialog through the looper, so it must run before
        // getLatestDialog is called.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.groupLifeHourEditText)).setText("20000");
        dialog.findViewById(R.id.groupParamsConfirm).performClick();
        // The write travels asynchronously to the gateway object, so the test polls until group 3
        // holds 20000 under attribute 0x00 and 4 under attribute 0x22.
        await(() -> Integer.valueOf(20000).equals(gateway.getGroupAttributes(3).get(0x00))
                && Integer.valueOf(4).equals(gateway.getGroupAttributes(3).get(0x22)));
        Device group = db().getDeviceByIndex(group("Group 1").getDatabaseIndex());
        // The record is read again by its database index so the stored copy is checked; the first
        // two bytes of params3 must decode as a short of 20000.
        assertEquals(20000, ByteUtils.bytesToShort(Arrays.copyOfRange(group.getParams3(), 0, 2)));
    }
}
