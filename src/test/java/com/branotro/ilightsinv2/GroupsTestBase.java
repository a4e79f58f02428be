/*
 * Shared steps for the group tests. syncedHome logs in and forces a refresh until the database
 * holds "Group 1" with two members. tapSetting and editGroup then navigate from that home screen,
 * and group() finds a group record by name. syncedHome must run first because both navigation
 * helpers use main. editGroup leaves list set so a test can read what it starts.
 */
package com.branotro.ilightsinv2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.branotro.ilightsinv2.activity.AreaFragment;
import com.branotro.ilightsinv2.activity.GroupEditActivity;
import com.branotro.ilightsinv2.activity.GroupListActivity;
import com.branotro.ilightsinv2.activity.MainActivity;
import com.branotro.ilightsinv2.application.MyApplication;
import com.branotro.ilightsinv2.connection.GatewayManager;
import com.branotro.ilightsinv2.data.DatabaseHelper;
import com.branotro.ilightsinv2.device.Device;
import com.branotro.ilightsinv2.util.ByteUtils;

import org.robolectric.RuntimeEnvironment;

/** Groups: the home after login and a sync of the stand-in, its settings rows, the group screens. */
public abstract class GroupsTestBase extends StandInTest {
    /**
     * Set by syncedHome; tapSetting and editGroup dereference it, so calling them earlier throws a
     * NullPointerException.
     */
    protected MainActivity main;
    /**
     * Set by editGroup, so it refers to the list screen that started the editor.
     */
    protected GroupListActivity list;

    protected static DatabaseHelper db() {
        return ((MyApplication) RuntimeEnvironment.getApplication()).databaseHelper;
    }

    protected static String name(byte[] bytes) {
        // Device names are stored as NUL-padded byte arrays, so the padding is dropped before
        // comparing names.
        return ByteUtils.bytesToStringWithoutNul(bytes);
    }

    /** Logs in as Admin and pulls the stand-in's devices, group and area into the tables. */
    protected MainActivity syncedHome() throws InterruptedException {
        main = open(MainActivity.class, loginToHome("Admin", "00000000"));
        AreaFragment areas = (AreaFragment) main.getSupportFragmentManager().findFragmentById(R.id.mainContent);
        SwipeRefreshLayout pull = main.findViewById(R.id.fragmentSwipeRefreshLayout);
        // The flag is set by hand before calling onRefresh directly, so the wait below can see it
        // turn off when the refresh finishes.
        pull.setRefreshing(true);
        areas.onRefresh(pull);
        // The test waits for all three conditions because the refresh can stop before the group
        // and its two members are written.
        await(() -> !pull.isRefreshing() && group("Group 1") != null
                && db().getGroupDevicesByGroup(group("Group 1").getDatabaseIndex()).size() == 2);
        return main;
    }

    protected static int gatewayIndex() {
        // Uses the first gateway in the manager's list; with no gateway, List.get throws.
        return GatewayManager.getInstance().getGateways(false).get(0).getGatewayDatabaseIndex();
    }

    /** The group record of that name in DeviceInfoTable, or null. */
    protected static Device group(String groupName) {
        // Scans every device of that gateway and returns the first group whose name matches, so a
        // duplicate name returns the earlier record.
        for (Device device : db().getDevicesByGateway(gatewayIndex())) {
            if (device.isGroup() && groupName.equals(name(device.getDeviceName()))) return device;
        }
        return null;
    }

    /** Taps the home settings row with that title and returns the screen it starts. */
    protected Intent tapSetting(int titleId) {
        main.findViewById(R.id.mainTabSetting).performClick();
        // Switching tabs shows the settings fragment through the looper, and its list exists only
        // after that.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = main.findViewById(R.id.fragmentRecyclerView);
        String title = main.getString(titleId);
        // The rows are bound here, as the list binds them, since a short screen lays out only the first ones.
        RecyclerView.Adapter adapter = rows.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(rows, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            View row = holder.itemView;
            TextView text = row.findViewById(R.id.settingTitle);
            // contentEquals compares the characters whatever CharSequence type the view holds;
            // rows without a settingTitle view are skipped.
            if (text != null && title.contentEquals(text.getText())) {
                row.performClick();
                // Returns the intent the row's click started, or null if the click started no
                // activity.
                return shadowOf(main).getNextStartedActivity();
            }
        }
        throw new AssertionError("no settings row " + title);
    }

    /** Home → Groups → tap on the named group: its editor. */
    protected GroupEditActivity editGroup(String groupName) {
        list = open(GroupListActivity.class, tapSetting(R.string.groupsRow));
        RecyclerView rows = list.findViewById(R.id.groupListRecyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        // Only laid-out children are searched here, unlike tapSetting, so the named group must be
        // among the rows on screen.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = rows.getChildAt(i).findViewById(R.id.deviceHolderTitleView);
            if (groupName.contentEquals(title.getText())) {
                rows.getChildAt(i).performClick();
                return open(GroupEditActivity.class, shadowOf(list).getNextStartedActivity());
            }
        }
        throw new AssertionError("no group " + groupName);
    }
}
