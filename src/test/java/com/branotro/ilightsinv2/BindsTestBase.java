/*
 * Shared steps for the binding and sub-account tests. home logs in, starts a sync and records the
 * first gateway's database index, which device() then uses to find devices by name in the
 * application's DatabaseHelper. row and next open screens from the intent the previous screen
 * started. child searches a RecyclerView's attached rows for one whose text view matches, idling
 * the main looper first.
 */
package com.branotro.ilightsinv2;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.branotro.ilightsinv2.activity.AreaFragment;
import com.branotro.ilightsinv2.activity.MainActivity;
import com.branotro.ilightsinv2.application.MyApplication;
import com.branotro.ilightsinv2.connection.GatewayManager;
import com.branotro.ilightsinv2.data.DatabaseHelper;
import com.branotro.ilightsinv2.device.Device;
import com.branotro.ilightsinv2.util.ByteUtils;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Bindings and sub-accounts: log in as Admin, sync, and open the screens from the home's
 * settings rows. Screens list through GatewayManager, so each test class holds one test.
 */
public abstract class BindsTestBase extends StandInTest {
    /**
     * Set by home(); sync() and row() read views from it, so home() must run before them.
     */
    protected MainActivity main;
    /**
     * Set by home(); until then it is 0 and device() searches with that value.
     */
    protected int gatewayIndex;

    protected static DatabaseHelper db() {
        return ((MyApplication) RuntimeEnvironment.getApplication()).databaseHelper;
    }

    /** Logs in as Admin and syncs until the device named deviceName is in DeviceInfoTable. */
    protected void home(String deviceName) throws InterruptedException {
        main = open(MainActivity.class, loginToHome("Admin", "00000000"));
        sync();
        gatewayIndex = GatewayManager.getInstance().getGateways(false).get(0).getGatewayDatabaseIndex();
        // The sync runs asynchronously, so this polls until the named device's row reaches
        // DeviceInfoTable.
        await(() -> device(deviceName) != null);
    }

    /** The home's pull to refresh: every gateway's data is read into the tables again. */
    protected void sync() {
        main.findViewById(R.id.mainTabArea).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AreaFragment areas = (AreaFragment) main.getSupportFragmentManager().findFragmentById(R.id.mainContent);
        SwipeRefreshLayout pull = main.findViewById(R.id.fragmentSwipeRefreshLayout);
        // The layout is put into the refreshing state, as a user's pull would leave it, before the
        // fragment's handler is called directly.
        pull.setRefreshing(true);
        areas.onRefresh(pull);
    }

    protected Device device(String name) {
        for (Device device : db().getDevicesByGateway(gatewayIndex)) {
            // Names are byte arrays, compared after conversion with bytesToStringWithoutNul. The
            // first device with the name wins, and null means none was found.
            if (name.equals(ByteUtils.bytesToStringWithoutNul(device.getDeviceName()))) return device;
        }
        return null;
    }

    /** Taps the home settings row with this title and opens the screen it starts. */
    protected <T extends Activity> T row(int titleId, Class<T> screen) {
        main.findViewById(R.id.mainTabSetting).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = main.findViewById(R.id.fragmentRecyclerView);
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        // Idled after the scroll so the rows near the end are attached. If the title row is still
        // not found, child returns null and performClick throws NullPointerException.
        shadowOf(Looper.getMainLooper()).idle();
        child(rows, R.id.settingTitle, main.getString(titleId)).performClick();
        return next(main, screen);
    }

    protected <T extends Activity> T next(Activity from, Class<T> screen) {
        // getNextStartedActivity removes the intent it returns, so repeated calls open the started
        // screens in order.
        return open(screen, shadowOf(from).getNextStartedActivity());
    }

    /** The list row whose text view textId reads text, or null. */
    protected static View child(RecyclerView list, int textId, String text) {
        // Idles first so pending updates are laid out. Only attached children are searched, and
        // the first match is returned.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(textId);
            if (view != null && view.getText().toString().equals(text)) return list.getChildAt(i);
        }
        return null;
    }
}
