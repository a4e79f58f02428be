/*
 * Checks the group list screen. After a full sync, opening it from the home settings row shows one
 * group with its member count and gateway name. The group is then deleted from the database and
 * GroupListUpdateEvent is posted, which makes the list rebind with a count of zero. Finally,
 * tapping the row starts GroupEditActivity with a diverType extra.
 */
package com.branotro.ilightsinv2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.branotro.ilightsinv2.activity.GroupEditActivity;
import com.branotro.ilightsinv2.activity.GroupListActivity;
import com.branotro.ilightsinv2.message.GroupListUpdateEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The group list shows each group's member count and gateway, refreshes on its event and opens the editor. */
@RunWith(RobolectricTestRunner.class)
public class GroupListTest extends GroupsTestBase {
    @Test
    public void listsGroupsRefreshesAndOpensTheEditor() throws Exception {
        syncedHome();
        GroupListActivity list = open(GroupListActivity.class, tapSetting(R.string.groupsRow));
        RecyclerView rows = list.findViewById(R.id.groupListRecyclerView);
        // Runs the main looper's queued work so the adapter has bound its rows before their views
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("Group 1", ((TextView) rows.getChildAt(0).findViewById(R.id.deviceHolderTitleView)).getText().toString());
        // The value text holds the member count; 2 matches the two group devices that syncedHome
        // waits for.
        assertEquals("2", ((TextView) rows.getChildAt(0).findViewById(R.id.deviceHolderValueText)).getText().toString());
        assertEquals(gateway.getName(), ((TextView) rows.getChildAt(0).findViewById(R.id.deviceHolderSubtitleView)).getText().toString());

        // The row is still shown after the delete until the event arrives, so its count only
        // changes once the list reloads.
        db().deleteGroup(group("Group 1"));
        EventBus.getDefault().post(new GroupListUpdateEvent(0));
        // The event is handled on the main thread, so the looper must run before the refreshed
        // text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", ((TextView) rows.getChildAt(0).findViewById(R.id.deviceHolderValueText)).getText().toString());

        rows.getChildAt(0).performClick();
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(GroupEditActivity.class.getName(), edit.getComponent().getClassName());
        // The -1 default tells a missing extra apart from the expected value 0.
        assertEquals(0, edit.getIntExtra("diverType", -1));
    }
}
