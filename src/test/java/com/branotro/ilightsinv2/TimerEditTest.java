/*
 * Runs a timer through create, clash and edit. Workday is created from the timer tab and checked
 * on GatewayStandIn (two entries, weekly on Monday at 6:30) and in the table (two device rows).
 * Clash, with the same start, must raise the existing-start toast and never reach the gateway.
 * Workday is then renamed Weekday with a 7:45 start, and it must keep its two entries and rows.
 */
package com.branotro.ilightsinv2;

import android.widget.EditText;
import com.branotro.ilightsinv2.activity.MainActivity;
import com.branotro.ilightsinv2.activity.TimerEditActivity;
import com.branotro.ilightsinv2.data.DataRecords;
import com.branotro.ilightsinv2.device.Timer2;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import standin.GatewayStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A weekly timer (Light 1 at the start, Light 2 at the end) reaches the gateway and the
 * tables; a second one starting at the same time is refused; a rename with a new start time keeps its devices.
 */
@RunWith(RobolectricTestRunner.class)
public class TimerEditTest extends SceneScreens {
    @Test
    public void timerIsCreatedConflictRefusedThenRenamed() throws Exception {
        MainActivity main = homeTab(R.id.mainTabTimer);
        createTimer(main, "Workday");
        GatewayStandIn.Timer onGateway = standInTimer("Workday");
        assertNotNull(onGateway);
        assertEquals(2, onGateway.entries.size());
        assertEquals(1, onGateway.schedule[0]);                    // weekly
        assertEquals(0x02, onGateway.schedule[1]);                 // Monday
        // Bytes 2 and 3 hold the hour and the minute, here 6 and 30.
        assertEquals(6, onGateway.schedule[2]);
        assertEquals(30, onGateway.schedule[3]);
        Timer2 row = tableTimer("Workday");
        List<DataRecords.TimerStatusRecord> devices = db().getTimersByFilter(row);
        assertEquals(2, devices.size());

        addTimer(main, "Clash");
        // The refusal shows only as the toast text, so the test waits for it before checking that
        // nothing was added.
        await(() -> getString(R.string.existsStartScheduleTime).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(standInTimer("Clash"));
        // A single timer on the gateway confirms that Clash was not added under another name
        // either.
        assertEquals(1, gateway.getTimers().size());

        // Item 0 of the row's menu is the edit entry here, since it starts TimerEditActivity.
        rowMenu(main, "Workday", 0);
        TimerEditActivity edit = open(TimerEditActivity.class, shadowOf(main).getNextStartedActivity());
        ((EditText) edit.findViewById(R.id.timerEditName)).setText("Weekday");
        edit.findViewById(R.id.timerStartTime).performClick();
        pickItem(1, 15);                                           // 6:30 to 7:45
        edit.findViewById(R.id.timerEditCommitButton).performClick();
        await(() -> homeRow(main, "Weekday") != null && standInTimer("Weekday") != null);
        assertEquals(7, standInTimer("Weekday").schedule[2]);
        assertEquals(45, standInTimer("Weekday").schedule[3]);
        assertEquals(2, standInTimer("Weekday").entries.size());
        assertEquals(2, db().getTimersByFilter(tableTimer("Weekday")).size());
    }

    /**
     * Resolves the resource through the application context, so it needs no activity.
     */
    private static String getString(int id) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }
}
