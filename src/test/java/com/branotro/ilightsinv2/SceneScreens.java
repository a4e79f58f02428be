/*
 * Helpers shared by the scene and timer tests, building on AreaScreens. Finders look up a scene,
 * timer or device by name on the gateway, in the database tables or among the home list's rows.
 * Actions drive the add, edit and picker screens. Each action idles the main looper after its taps
 * so the next lookup sees the updated views, and screens started by a tap are built with open from
 * the recorded intent.
 */
package com.branotro.ilightsinv2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.branotro.ilightsinv2.activity.MainActivity;
import com.branotro.ilightsinv2.activity.SceneDefaultActivity;
import com.branotro.ilightsinv2.activity.SceneEditActivity;
import com.branotro.ilightsinv2.activity.TimerEditActivity;
import com.branotro.ilightsinv2.activity.TimerPickDeviceActivity;
import com.branotro.ilightsinv2.device.Scene;
import com.branotro.ilightsinv2.device.Timer2;
import com.branotro.ilightsinv2.util.ByteUtils;
import java.util.ArrayList;
import java.util.List;
import standin.GatewayStandIn;

import static org.robolectric.Shadows.shadowOf;

/** The scenes and timers tests' steps through the home's scene and timer tabs and their screens. */
public abstract class SceneScreens extends AreaScreens {
    /**
     * Runs every task already due on the main looper without moving its clock, so posted view and
     * adapter updates land before the next check.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every TextView text under the view. */
    protected static List<String> texts(View view) {
        // Walks depth first, adding a view's own text before its children's; views that are not
        // text views add nothing themselves but are still searched when they are groups.
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /** The row under the list whose texts hold this text, or null. */
    protected static View row(RecyclerView list, String text) {
        // Idles first so rows from a pending adapter update are laid out. A list that is not shown
        // yields null, and only rows currently laid out as children are searched, so a row
        // scrolled out of view is not found.
        idle();
        if (list.getVisibility() != View.VISIBLE) return null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    protected static View homeRow(MainActivity main, String name) {
        return row((RecyclerView) main.findViewById(R.id.fragmentRecyclerView), name);
    }

    /** Long-presses the home row and taps the menu entry (0 edit, 1 delete). */
    protected static void rowMenu(MainActivity main, String name, int entry) {
        // The menu is taken as the latest dialog shown, so the long press must be the last thing
        // to open one.
        homeRow(main, name).performLongClick();
        ListView items = latestDialog().getListView();
        // performItemClick picks the entry by position, as a tap on that item would.
        shadowOf(items).performItemClick(entry);
        idle();
    }

    protected static void confirm() {
        // Taps the positive button of the latest dialog, so the dialog to confirm must be the last
        // one opened.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    protected static GatewayStandIn.Scene standInScene(String name) {
        // Returns the first gateway scene whose name matches exactly, case included, or null.
        for (GatewayStandIn.Scene s : gateway.getScenes()) if (s.name.equals(name)) return s;
        return null;
    }

    protected static GatewayStandIn.Timer standInTimer(String name) {
        for (GatewayStandIn.Timer t : gateway.getTimers()) if (t.name.equals(name)) return t;
        return null;
    }

    /**
     * Searches every gateway device, not only lights, by exact name.
     */
    protected static GatewayStandIn.Device standInLight(String name) {
        for (GatewayStandIn.Device d : gateway.getDevices()) if (d.name.equals(name)) return d;
        return null;
    }

    protected static Scene tableScene(String name) {
        // Reads only the scenes of the connected gateway and account; each stored name is bytes,
        // turned into a string without its NUL characters before comparing.
        for (Scene s : db().getSceneListByGateway(connection().getGatewayDatabaseIndex(), connection().getAccountDatabaseIndex())) {
            if (ByteUtils.bytesToStringWithoutNul(s.name).equals(name)) return s;
        }
        return null;
    }

    protected static Timer2 tableTimer(String name) {
        for (Timer2 t : db().getScheduleList(connection().getGatewayDatabaseIndex(), connection().getAccountDatabaseIndex())) {
            if (ByteUtils.bytesToStringWithoutNul(t.getName()).equals(name)) return t;
        }
        return null;
    }

    /** Logs in, syncs the home and opens its scene (or timer) tab. */
    protected MainActivity homeTab(int tab) throws InterruptedException {
        MainActivity main = syncedHome();
        main.findViewById(tab).performClick();
        idle();
        return main;
    }

    /** SceneDefaultActivity: turns these lights of the area "Living room" on and takes them into the scene. */
    protected void pickSceneLights(SceneEditActivity edit, String... names) {
        edit.findViewById(R.id.sceneEditDefault).performClick();
        SceneDefaultActivity def = open(SceneDefaultActivity.class, shadowOf(edit).getNextStartedActivity());
        idle();
        Fragment devices = def.getSupportFragmentManager().getFragments().get(0);
        RecyclerView list = devices.requireView().findViewById(R.id.fragmentRecyclerView);
        row(list, "Living room").performClick();
        for (String name : names) {
            View light = row(list, name);
            // Tapping the click layout changes the list, so the row is looked up again (row idles
            // first) before its switch is tapped.
            light.findViewById(R.id.deviceHolderClickLayout).performClick();
            row(list, name).findViewById(R.id.deviceHolderSwitchView).performClick();
        }
        def.findViewById(R.id.fragmentBottomButton).performClick();   // back to the list
        def.findViewById(R.id.fragmentBottomButton).performClick();   // save
        idle();
    }

    /** The add entry's scene screen: name, lights on, save; waits for the scene's home row. */
    protected void createScene(MainActivity main, String name, String... lights) throws InterruptedException {
        main.findViewById(R.id.sceneAddButton).performClick();
        SceneEditActivity edit = open(SceneEditActivity.class, shadowOf(main).getNextStartedActivity());
        ((EditText) edit.findViewById(R.id.sceneEditName)).setText(name);
        pickSceneLights(edit, lights);
        edit.findViewById(R.id.sceneEditCommit).performClick();
        // The home list showing a row with the name is the sign that the save finished.
        await(() -> homeRow(main, name) != null);
    }

    /** TimerPickDeviceActivity: picks these devices and hands the choice back to the timer screen. */
    protected void pickTimerDevices(TimerEditActivity edit, int button, String... names) {
        edit.findViewById(button).performClick();
        // The pick screen is started for a result. The recorded request is opened here, and its
        // result intent is handed back by hand with that same request, since nothing routes
        // results between screens the test built itself.
        Intent request = shadowOf(edit).getNextStartedActivityForResult().intent;
        TimerPickDeviceActivity pick = open(TimerPickDeviceActivity.class, request);
        idle();
        RecyclerView list = pick.findViewById(R.id.deviceSelectRecyclerView);
        for (String name : names) row(list, name).performClick();
        pick.findViewById(R.id.deviceSelectSaveButton).performClick();
        shadowOf(edit).receiveResult(request, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
        idle();
    }

    /** The add entry's timer screen: name, Monday, start device Light 1, end device Light 2, default times; saves. */
    protected TimerEditActivity addTimer(MainActivity main, String name) {
        main.findViewById(R.id.timerAddButton).performClick();
        TimerEditActivity edit = open(TimerEditActivity.class, shadowOf(main).getNextStartedActivity());
        ((EditText) edit.findViewById(R.id.timerEditName)).setText(name);
        edit.findViewById(R.id.timerEditMon).performClick();
        pickTimerDevices(edit, R.id.timerEditStartPickDevice, "Light 1");
        pickTimerDevices(edit, R.id.timerEditEndPickDevice, "Light 2");
        edit.findViewById(R.id.timerEditCommitButton).performClick();
        // Returns without waiting for the home row; createTimer adds that wait.
        idle();
        return edit;
    }

    protected void createTimer(MainActivity main, String name) throws InterruptedException {
        addTimer(main, name);
        await(() -> homeRow(main, name) != null);
    }
}
