/*
 * Builds on EnergyScreens: log in and set up, open the report, download it and open the device
 * power list. That list must show an "All devices" row above Plug. Tapping the first row opens the
 * chart screen. Its year view, month view and month picker are each checked through the usage and
 * cost text and through points read back from the LineChart's first data set.
 */
package com.branotro.ilightsinv2;

import android.os.Looper;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.branotro.ilightsinv2.activity.DevicePowerStatusListActivity;
import com.branotro.ilightsinv2.activity.SystemReportActivity;
import com.branotro.ilightsinv2.activity.SystemReportChartActivity;
import com.branotro.ilightsinv2.util.ByteUtils;
import com.github.mikephil.charting.charts.LineChart;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** "Device power" lists the plug under "All devices"; the year chart and the month chart show the rows' kWh. */
@RunWith(RobolectricTestRunner.class)
public class EnergyChartTest extends EnergyScreens {
    private static String text(SystemReportChartActivity chart, int id) {
        return ((TextView) chart.findViewById(id)).getText().toString();
    }

    /**
     * Reads the y value of one point of the total usage line; the index counts from 0.
     */
    private static float point(SystemReportChartActivity chart, int index) {
        LineChart line = chart.findViewById(R.id.chart_total_usage);
        return line.getData().getDataSetByIndex(0).getValues().get(index).getY();
    }

    @Test
    public void yearAndMonthCharts() throws Exception {
        loginAndSetUp();
        SystemReportActivity report = openReport();
        download(report);
        report.findViewById(R.id.report_device_power_view).performClick();
        DevicePowerStatusListActivity list = open(DevicePowerStatusListActivity.class, shadowOf(report).getNextStartedActivity());
        RecyclerView rows = list.findViewById(R.id.baseRecyclerToolbarRecyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        // Two rows: the "All devices" entry and the one plug.
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals(list.getString(R.string.alldevice), ((TextView) rows.getChildAt(0).findViewById(R.id.deviceHolderTitleView)).getText().toString());
        assertEquals("Plug", ((TextView) rows.getChildAt(1).findViewById(R.id.deviceHolderTitleView)).getText().toString());

        rows.getChildAt(0).performClick();
        SystemReportChartActivity chart = open(SystemReportChartActivity.class, shadowOf(list).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        String kwh = chart.getString(R.string.unit_kw);
        // This month's 3.5 kWh, plus last month's 10 kWh only when lastMonthYear equals year.
        float yearTotal = 3.5f + (lastMonthYear == year ? 10f : 0f);
        assertEquals(ByteUtils.formatOneDecimal(yearTotal) + kwh, text(chart, R.id.first_usage_year));
        // Worked example: with both months in this year the usage is 13.5 and the cost is twice
        // that, 27.0 after a dollar sign, each formatted to one decimal.
        assertEquals("$" + ByteUtils.formatOneDecimal(yearTotal * 2), text(chart, R.id.first_cost_year));
        // Year points run one per month from index 0, so this month's point, at month - 1, holds
        // 3.5.
        assertEquals(3.5f, point(chart, month - 1), 0.001f);

        chart.findViewById(R.id.period_month).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // In the month view the first usage is the same 3.5 kWh as the year point, and the second
        // is 2.5.
        assertEquals(ByteUtils.formatOneDecimal(3.5f) + kwh, text(chart, R.id.first_usage_year));
        assertEquals(ByteUtils.formatOneDecimal(2.5f) + kwh, text(chart, R.id.second_usage_year));
        // The month line's first two points are 2.5 and 1.
        assertEquals(2.5f, point(chart, 0), 0.001f);
        assertEquals(1f, point(chart, 1), 0.001f);

        // The month picker: last month's 10.0 kWh (when it is in the same year).
        chart.findViewById(R.id.common_footer_value).performClick();
        pickItem(-1);   // the picker starts at this month
        // When lastMonthYear differs from year, the picked month has no usage in this chart and
        // shows "— —" instead of 10.0.
        assertEquals(lastMonthYear == year ? ByteUtils.formatOneDecimal(10f) + kwh : "— —", text(chart, R.id.first_usage_year));
    }
}
