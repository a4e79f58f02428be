/*
 * Syncs the home and opens the editor of the synced "Group 1", then taps delete and confirms the
 * dialog. Afterwards it reads the GatewayStandIn and the app's records, and checks that the group
 * list the editor returns to has emptied.
 */
package com.branotro.ilightsinv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import androidx.recyclerview.widget.RecyclerView;

import com.branotro.ilightsinv2.activity.GroupEditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Deleting a group with members clears them on the gateway (0x2C), then deletes the record (0x16); the list drops it. */
@RunWith(RobolectricTestRunner.class)
public class GroupDeleteTest extends GroupsTestBase {
    @Test
    public void deletesAGroupWithMembers() throws Exception {
        syncedHome();
        GroupEditActivity edit = editGroup("Group 1");
        edit.findViewById(R.id.groupEditDeleteGroup).performClick();
        // Idling shows the confirmation dialog. getLatestDialog is cast because it returns a plain
        // Dialog, which has no getButton.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Both sides are awaited together: the gateway's group table must be empty and the app's
        // record gone.
        await(() -> gateway.getGroups().isEmpty() && group("Group 1") == null);
        // Deleting the group must leave both devices on the gateway.
        assertEquals(2, gateway.getDevices().size());
        assertEquals(true, edit.isFinishing());
        assertEquals(false, gateway.getDeviceGroups(1, 1).contains(3));
        // the list the editor returns to no longer shows the group
        RecyclerView rows = list.findViewById(R.id.groupListRecyclerView);
        // The adapter count is awaited rather than read at once, because the list may update after
        // the editor finishes.
        await(() -> rows.getAdapter().getItemCount() == 0);
    }
}
