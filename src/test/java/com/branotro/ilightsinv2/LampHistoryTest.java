/*
 * Tests the device status screens. After the energy report is downloaded, its status view lists
 * the single plug. The plug's details screen shows a header row per day followed by that day's
 * on/off changes. The calendar menu jumps to a chosen day, and a day without records produces a
 * toast.
 */
package com.branotro.ilightsinv2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.branotro.ilightsinv2.activity.DeviceStatusDetailsActivity;
import com.branotro.ilightsinv2.activity.DeviceStatusListActivity;
import com.branotro.ilightsinv2.activity.SystemReportActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** "Device status" lists the plug; its history shows each day and its on/off changes; the calendar finds a day. */
@RunWith(RobolectricTestRunner.class)
public class LampHistoryTest extends EnergyScreens {
    /**
     * Returns an empty string when the row lacks the view, so header rows and change rows can be
     * read the same way.
     */
    private static String text(View row, int id) {
        TextView t = row.findViewById(id);
        return t == null ? "" : t.getText().toString();
    }

    private static void pickDate(DeviceStatusDetailsActivity details, int year, int month, int day) {
        shadowOf(details).clickMenuItem(R.id.menu_for_calendar);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) shadowOf(dialog).getView()).updateDate(year, month - 1, day);
        // The positive button applies the date; the looper then runs the resulting scroll or
        // toast.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void historyPerDay() throws Exception {
        loginAndSetUp();
        SystemReportActivity report = openReport();
        download(report);
        report.findViewById(R.id.report_device_status_view).performClick();
        DeviceStatusListActivity list = open(DeviceStatusListActivity.class, shadowOf(report).getNextStartedActivity());
        RecyclerView rows = list.findViewById(R.id.baseRecyclerToolbarRecyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one status row is expected: the plug.
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("Plug", text(rows.getChildAt(0), R.id.deviceHolderTitleView));

        rows.getChildAt(0).performClick();
        DeviceStatusDetailsActivity details = open(DeviceStatusDetailsActivity.class, shadowOf(list).getNextStartedActivity());
        RecyclerView history = details.findViewById(R.id.deviceStateRecycleView);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> shown = new ArrayList<>();
        // Each laid-out row becomes "text1|text2", with "" for a missing view; a day header gives,
        // for example, "2026.12.01|".
        for (int i = 0; i < history.getChildCount(); i++) {
            View row = history.getChildAt(i);
            shown.add(text(row, R.id.timeLineText1) + "|" + text(row, R.id.timeLineText2));
        }
        String on = details.getString(R.string.devicestatenomal), off = details.getString(R.string.devicestateerror);
        // Day headers, then the changes: a row shows state then time, the day's last row time then state.
        assertEquals(List.of("2026.12.01|", on + "|08:00", "20:00|" + off, "2026.12.02|", "07:00|" + on), shown);

        // A day that has records is picked first; the test then checks that an empty day gives the
        // no-data toast.
        pickDate(details, 2026, 12, 2);
        pickDate(details, 2020, 1, 1);
        assertEquals(details.getString(R.string.noDataForThisDay), ShadowToast.getTextOfLatestToast());
    }
}
