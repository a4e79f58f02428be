/*
 * Draws one month of energy use as a line chart with two series, plus usage and cost figures.
 * onViewCreated binds the views, takes the starting year and month from PreferenceStore and draws.
 * A DateRangeMessage from EventBus replaces the year and month and redraws once the chart exists.
 * Each refreshChart walks the devices' UsageTracker lists in MyApplication 32 times, once per day
 * through dayUsage and once more for the month sums.
 */
package com.branotro.ilightsinv2.statistics;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.branotro.ilightsinv2.R;
import com.branotro.ilightsinv2.application.MyApplication;
import com.branotro.ilightsinv2.device.Device;
import com.branotro.ilightsinv2.message.DateRangeMessage;
import com.branotro.ilightsinv2.util.ByteUtils;
import com.branotro.ilightsinv2.util.PreferenceStore;
import com.branotro.ilightsinv2.util.UsageTracker;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The month view of SystemReportChartActivity: the kWh of each day of the chosen month (slot day of
 * month's UsageTracker row), for the report device (report type 0) or all power devices, and the
 * month's totals as StatisticsFragment shows the year's. DateRangeMessage changes the month.
 */
public class MonthChartFragment extends Fragment {
    private LineChart chart;
    private TextView firstCostText, secondCostText, firstUsageText, secondUsageText;
    /**
     * Month runs from 1 to 12. Both values are matched by dayUsage on every refresh.
     */
    private int year, month;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_general_usage, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        chart = rootView.findViewById(R.id.chart_total_usage);
        firstCostText = rootView.findViewById(R.id.first_cost_year);
        secondCostText = rootView.findViewById(R.id.second_cost_year);
        firstUsageText = rootView.findViewById(R.id.first_usage_year);
        secondUsageText = rootView.findViewById(R.id.second_usage_year);
        ((TextView) rootView.findViewById(R.id.footer)).setText(R.string.label_day);
        Calendar calendar = Calendar.getInstance();
        PreferenceStore store = PreferenceStore.getInstance(requireContext());
        year = store.getStatusCode(calendar.get(Calendar.YEAR));
        // Calendar.MONTH counts from 0, so March gives 2 + 1 = 3.
        month = store.getPageIndex(calendar.get(Calendar.MONTH) + 1);
        refreshChart();
    }

    @Subscribe
    public void onDateRangeEvent(DateRangeMessage m) {
        // parseInt throws NumberFormatException if the year or month is not a plain integer.
        year = Integer.parseInt(m.getYear());
        month = Integer.parseInt(m.getMonth());
        // Before onViewCreated the chart is null, so refreshChart would fail; only the values are
        // stored.
        if (chart != null) refreshChart();
    }

    /** The day's usage (day 0: the whole month's) of the year's records of the devices shown; tenths of kWh. */
    private UsageTracker.UsageRecord dayUsage(int day) {
        MyApplication app = MyApplication.Companion.getInstance();
        UsageTracker.UsageRecord sum = new UsageTracker.UsageRecord();
        Map<String, ArrayList<UsageTracker>> records = app.getGroupMap();
        ArrayList<Device> devices = new ArrayList<>();
        // A retry count of 0 selects the single current-user device; otherwise every connected
        // device is used, or none if that list is null.
        if (app.getRetryCount() == 0) devices.add(app.getCurrentUser());
        else if (app.getConnectedList() != null) devices.addAll(app.getConnectedList());
        if (records == null) return sum;
        for (Device device : devices) {
            // Records are keyed by the MAC as hex text, so a device without a MAC is skipped.
            if (device.getMacAddress() == null) continue;
            ArrayList<UsageTracker> list = records.get(ByteUtils.bytesToHex(device.getMacAddress()));
            if (list == null) continue;
            for (UsageTracker t : list) {
                // Only trackers whose count equals the shown year are added.
                if (t == null || t.count != year) continue;
                // A tracker without a positive scale still counts when the device's power rating
                // is above 0 and below Device.MAX_POWER.
                if (t.getScale() <= 0 && (device.getPowerRating() <= 0 || device.getPowerRating() >= Device.MAX_POWER)) continue;
                UsageTracker.UsageRecord r = day == 0 ? t.getDailyUsage(month) : t.getUsage(month, day);
                // The fields add up separately: totalCount 12 and 30 from two trackers give 42
                // tenths, which is 4.2 kWh.
                sum.totalCount += r.totalCount;
                sum.totalUsage += r.totalUsage;
                sum.surplus += r.surplus;
            }
        }
        return sum;
    }

    private void refreshChart() {
        PreferenceStore store = PreferenceStore.getInstance(requireContext());
        float price = store.getScaleFactor();
        String currency = store.getServerAddress("￥");
        ArrayList<Entry> usage = new ArrayList<>();
        ArrayList<Entry> total = new ArrayList<>();
        // The chart always gets 31 points, for days 1 to 31, whatever the month's length.
        for (int day = 1; day < 32; day++) {
            UsageTracker.UsageRecord r = dayUsage(day);
            usage.add(new Entry(day, r.totalCount / 10f));
            // The second series stacks surplus on usage: a count of 25 with a surplus of 5 plots
            // 2.5 and 3.0.
            total.add(new Entry(day, (r.totalCount + r.surplus) / 10f));
        }
        UsageTracker.UsageRecord sum = dayUsage(0);
        showFigures(sum.totalCount, price, currency, firstUsageText, firstCostText);
        showFigures(sum.surplus, price, currency, secondUsageText, secondCostText);
        LineDataSet set1 = new LineDataSet(usage, "");
        set1.setColor(Color.parseColor("#ffc24b"));
        LineDataSet set2 = new LineDataSet(total, "");
        set2.setColor(Color.parseColor("#ff0000"));
        ArrayList<ILineDataSet> sets = new ArrayList<>();
        sets.add(set1);
        sets.add(set2);
        chart.setData(new LineData(sets));
        chart.invalidate();
    }

    private void showFigures(long tenths, float price, String currency, TextView usageText, TextView costText) {
        // A zero or negative total shows dashes for both usage and cost.
        if (tenths <= 0) {
            usageText.setText("— —");
            costText.setText("— —");
            return;
        }
        float kwh = tenths / 10f;
        usageText.setText(ByteUtils.formatOneDecimal(kwh) + getString(R.string.unit_kw));
        // Example: 123 tenths at price 0.5 gives 12.3 kWh and a cost of 6.15 before formatting.
        // Without a positive price, only the usage is shown.
        costText.setText(price > 0 ? currency + ByteUtils.formatOneDecimal(kwh * price) : "— —");
    }
}
