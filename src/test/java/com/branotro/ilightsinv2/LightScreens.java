/*
 * Shared steps for the light tests. openArea adds a device to "Living room" before the sync and
 * opens that area's list. openDialog waits for the row to show off, switches it on and taps the
 * row. openPanel then dismisses the tips dialog and waits until the gateway object reports the
 * light on. drag feeds a bar's listener the start, progress and stop of a drag.
 */
package com.branotro.ilightsinv2;

import android.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.branotro.ilightsinv2.activity.AreaDeviceListActivity;
import com.branotro.ilightsinv2.activity.MainActivity;
import com.branotro.ilightsinv2.view.FixIOSSwitch;
import org.robolectric.shadows.ShadowAlertDialog;
import standin.GatewayStandIn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The light tests' steps: a device added to "Living room", then its row in the area's device list. */
public abstract class LightScreens extends AreaScreens {
    /** Puts a device of this ZigBee device id in "Living room", syncs and opens the area's list. */
    protected AreaDeviceListActivity openArea(GatewayStandIn.Device device) throws InterruptedException {
        // The device must be in the area before syncedHome so the sync brings it into the list.
        gateway.addToArea("Living room", device);
        MainActivity main = syncedHome();
        row(main, "Living room").performClick();
        return open(AreaDeviceListActivity.class, shadowOf(main).getNextStartedActivity());
    }

    /** The list's row titled name. */
    protected static View deviceRow(AreaDeviceListActivity list, String name) {
        RecyclerView rows = list.findViewById(R.id.baseRecyclerToolbarRecyclerView);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Returns the first laid-out row whose title matches, or null; callers look it up
            // again on each poll because rebinding can change which view holds it.
            if (((TextView) row.findViewById(R.id.deviceHolderTitleView)).getText().toString().equals(name)) return row;
        }
        return null;
    }

    /** Waits for the row to show the stand-in's answer to the state read: off (until then the list shows a device as on). */
    protected static void awaitOff(AreaDeviceListActivity list, String name) throws InterruptedException {
        await(() -> deviceRow(list, name) != null
                && !((FixIOSSwitch) deviceRow(list, name).findViewById(R.id.deviceHolderSwitchView)).isCheck());
    }

    /** Opens the light's panel from its row: the dialog's tips are closed once the stand-in reports the light on. */
    protected static AlertDialog openPanel(AreaDeviceListActivity list, GatewayStandIn.Device light) throws InterruptedException {
        // Clearing the recorded dialogs stops getLatestAlertDialog from returning one left over
        // from an earlier step.
        ShadowAlertDialog.reset();
        openDialog(list, light.name).getButton(AlertDialog.BUTTON_POSITIVE).performClick();   // the tips
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The tips are dismissed on the main thread, but the switch-on sent by openDialog reaches
        // the gateway asynchronously, so the test waits for it.
        await(() -> light.on);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Switches the row on (its switch) and taps the row, which opens the device's dialog. */
    protected static AlertDialog openDialog(AreaDeviceListActivity list, String name) throws InterruptedException {
        // Until the state read is answered the row shows the device as on, so the test waits for
        // off; otherwise the switch click would not be the turn-on step.
        awaitOff(list, name);
        deviceRow(list, name).findViewById(R.id.deviceHolderSwitchView).performClick();
        // The row is fetched again after the switch click in case the list has rebound it.
        deviceRow(list, name).findViewById(R.id.deviceHolderClickLayout).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** A drag on the panel's bar through its listener: touch, move to level, release; the bar stays at level. */
    protected static void drag(SeekBar bar, int level) {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // Calling the listener directly reproduces a touch sequence; setProgress alone would not
        // call the start and stop callbacks.
        listener.onStartTrackingTouch(bar);
        bar.setProgress(level);
        listener.onStopTrackingTouch(bar);
        // Fails if the panel's release handling moves the bar away from the dragged level.
        assertEquals(level, bar.getProgress());
    }
}
