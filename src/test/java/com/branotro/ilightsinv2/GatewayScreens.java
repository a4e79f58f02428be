package com.branotro.ilightsinv2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.branotro.ilightsinv2.activity.AreaFragment;
import com.branotro.ilightsinv2.activity.GatewayEditActivity;
import com.branotro.ilightsinv2.activity.GatewayListActivity;
import com.branotro.ilightsinv2.activity.LoginActivity;
import com.branotro.ilightsinv2.activity.MainActivity;
import com.branotro.ilightsinv2.application.MyApplication;
import com.branotro.ilightsinv2.data.DatabaseHelper;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The way from the home to the gateway screens: the settings row "Gateways", the list, a row's edit screen. */
public abstract class GatewayScreens extends StandInTest {
    protected static DatabaseHelper database() {
        return ((MyApplication) RuntimeEnvironment.getApplication()).databaseHelper;
    }

    /** Pulls the home's area list, which reads the gateway's devices into the tables (SyncTest). */
    protected static void sync(MainActivity main) throws InterruptedException {
        AreaFragment areas = (AreaFragment) main.getSupportFragmentManager().findFragmentById(R.id.mainContent);
        SwipeRefreshLayout pull = main.findViewById(R.id.fragmentSwipeRefreshLayout);
        pull.setRefreshing(true);
        areas.onRefresh(pull);
        await(() -> !pull.isRefreshing());
    }

    /** Taps the home's "Gateways" settings row and opens the list it starts. */
    protected GatewayListActivity openGatewayList(MainActivity main) {
        main.findViewById(R.id.mainTabSetting).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = main.findViewById(R.id.fragmentRecyclerView);
        String title = main.getString(R.string.gatewaySetting);
        View row = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = rows.getChildAt(i).findViewById(R.id.settingTitle);
            if (title.contentEquals(text.getText())) row = rows.getChildAt(i);
        }
        assertNotNull(row);
        row.performClick();
        return open(GatewayListActivity.class, shadowOf(main).getNextStartedActivity());
    }

    protected static RecyclerView gatewayRows(GatewayListActivity list) {
        RecyclerView rows = list.findViewById(R.id.gatewayListRecyclerView);
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 1920);
        return rows;
    }

    /** Logs in as Admin and opens the home that the login starts. */
    protected MainActivity loginHome() throws InterruptedException {
        LoginActivity login = login("Admin", "00000000");
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        return open(MainActivity.class, shadowOf(login).getNextStartedActivity());
    }

    /** The list's row that shows its gateway as off (null if none); every other row shows it as local. */
    protected static View offRow(GatewayListActivity list) {
        RecyclerView rows = gatewayRows(list);
        View off = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            String state = ((TextView) rows.getChildAt(i).findViewById(R.id.deviceHolderValueText)).getText().toString();
            if (state.equals(list.getString(R.string.all_off))) off = rows.getChildAt(i);
            else assertEquals(list.getString(R.string.login_lan), state);
        }
        return off;
    }

    /** Logs in, goes home and on to the first gateway's edit screen. */
    protected GatewayEditActivity openGatewayEdit() throws InterruptedException {
        MainActivity main = open(MainActivity.class, loginToHome("Admin", "00000000"));
        GatewayListActivity list = openGatewayList(main);
        gatewayRows(list).getChildAt(0).performClick();
        return open(GatewayEditActivity.class, shadowOf(list).getNextStartedActivity());
    }

    /** Confirms the latest message dialog. */
    protected static void confirmDialog() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the edit screen's "More" menu dialog and taps one of its buttons. */
    protected static AlertDialog tapMore(GatewayEditActivity edit, int buttonId) {
        shadowOf(edit).clickMenuItem(R.id.action_more);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

}
