/*
 * Shared steps for the area tests. syncedHome logs in as Admin, forces a refresh, and waits for
 * Living room, and most tests start from it. row finds a home row by title after idling the main
 * looper. openAdd, pickDevices and save run the add flow in that order, and createGroupArea chains
 * them with Group 1. db and connection reach the app's tables and the first gateway for checks.
 */
package com.branotro.ilightsinv2;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.branotro.ilightsinv2.activity.AreaEditActivity;
import com.branotro.ilightsinv2.activity.AreaFragment;
import com.branotro.ilightsinv2.activity.DeviceSelectActivity;
import com.branotro.ilightsinv2.activity.MainActivity;
import com.branotro.ilightsinv2.application.MyApplication;
import com.branotro.ilightsinv2.connection.GatewayConnection;
import com.branotro.ilightsinv2.connection.GatewayManager;
import com.branotro.ilightsinv2.data.DatabaseHelper;
import com.branotro.ilightsinv2.device.AreaInfo;
import com.branotro.ilightsinv2.util.ByteUtils;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import standin.GatewayStandIn;

import static org.robolectric.Shadows.shadowOf;

/** The areas tests' steps through the home (AreaFragment) and its screens, against the stand-in. */
public abstract class AreaScreens extends StandInTest {
    protected static DatabaseHelper db() {
        return ((MyApplication) RuntimeEnvironment.getApplication()).databaseHelper;
    }

    protected static GatewayConnection connection() {
        // Takes the first gateway; these tests work with a single one.
        return GatewayManager.getInstance().getGateways(false).get(0);
    }

    /** The area rows of the tables, by name. */
    protected static List<String> tableAreas() {
        List<String> names = new ArrayList<>();
        // Names are stored as fixed byte arrays, so trailing NULs are dropped before comparison.
        for (AreaInfo area : db().getAreaList(connection().getGatewayDatabaseIndex(), connection().getAccountDatabaseIndex())) {
            names.add(ByteUtils.bytesToStringWithoutNul(area.getAreaName()));
        }
        return names;
    }

    /**
     * Returns null when the gateway has no area of that name.
     */
    protected static GatewayStandIn.Area standInArea(String name) {
        for (GatewayStandIn.Area area : gateway.getAreas()) if (area.name.equals(name)) return area;
        return null;
    }

    /** Logs in as Admin and pulls the area list, which the sync fills. */
    protected MainActivity syncedHome() throws InterruptedException {
        MainActivity main = open(MainActivity.class, loginToHome("Admin", "00000000"));
        // The AreaFragment sits in mainContent; its onRefresh is called directly with the pull
        // layout already refreshing, as a swipe would leave it.
        AreaFragment areas = (AreaFragment) main.getSupportFragmentManager().findFragmentById(R.id.mainContent);
        SwipeRefreshLayout pull = main.findViewById(R.id.fragmentSwipeRefreshLayout);
        pull.setRefreshing(true);
        areas.onRefresh(pull);
        // The wait ends only once the area has appeared and the refresh indicator has been
        // cleared.
        await(() -> row(main, "Living room") != null && !pull.isRefreshing());
        return main;
    }

    /** The home's row of the area with this name, or null. */
    protected static View row(MainActivity main, String name) {
        // Idling first lets pending adapter updates lay out rows before the search.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = main.findViewById(R.id.fragmentRecyclerView);
        if (list.getVisibility() != View.VISIBLE) return null;   // the hint shows instead of the list
        // Only rows currently laid out are children, so an area scrolled off screen is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.areaIconTitle);
            if (title.getText().toString().equals(name)) return list.getChildAt(i);
        }
        return null;
    }

    /** Long-presses the area's row and taps an entry of its dialog. */
    protected static void areaMenu(MainActivity main, String name, int entry) {
        // This throws if the row is missing, since row returns null.
        row(main, name).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(entry).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the add entry's screen (AreaEditActivity, new area). */
    protected AreaEditActivity openAdd(MainActivity main) {
        main.findViewById(R.id.areaAddButton).performClick();
        return open(AreaEditActivity.class, shadowOf(main).getNextStartedActivity());
    }

    /** Picks the devices and groups of these names on DeviceSelectActivity and saves the choice. */
    protected void pickDevices(AreaEditActivity edit, String... names) {
        edit.findViewById(R.id.areaEditSelectDevice).performClick();
        // The picker is started without a result request, so open builds it from the queued
        // intent.
        Intent pick = shadowOf(edit).getNextStartedActivity();
        DeviceSelectActivity select = open(DeviceSelectActivity.class, pick);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = select.findViewById(R.id.deviceSelectRecyclerView);
        // Every row matching a name is tapped, and a name with no row is skipped without error.
        // Because each tap toggles selection, a name listed twice would be unselected again.
        for (String name : names) {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView title = list.getChildAt(i).findViewById(R.id.itemDeviceSelectName);
                if (title.getText().toString().equals(name)) list.getChildAt(i).performClick();
            }
        }
        select.findViewById(R.id.deviceSelectSaveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Names the area on its edit screen and saves it; waits for the home row. */
    protected void save(MainActivity main, AreaEditActivity edit, String name) throws InterruptedException {
        ((EditText) edit.findViewById(R.id.areaEditName)).setText(name);
        edit.findViewById(R.id.areaEditSelectSave).performClick();
        // The wait depends on the row appearing under the new name, which also covers renames.
        await(() -> row(main, name) != null);
    }

    /** The add flow without a picture: an area holding Group 1. */
    protected void createGroupArea(MainActivity main, String name) throws InterruptedException {
        AreaEditActivity edit = openAdd(main);
        // Group 1 is the only device picked, and no picture is set.
        pickDevices(edit, "Group 1");
        save(main, edit, name);
    }

    protected static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
