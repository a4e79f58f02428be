/*
 * Shows one year's monthly usage as two line curves, one for usage and one for usage plus surplus,
 * and fills four text fields with the year's usage and surplus totals and their costs.
 * onViewCreated calls loadData to copy devices, the usage map and preferences from the
 * application, then bindViews, then setupChart, which styles the chart and calls refreshChart.
 * That order matters because refreshChart reads the loaded data and writes to the bound views. A
 * YearMessage on the EventBus changes year and reruns refreshChart. Raw counts are in tenths, so
 * every displayed value is a count divided by 10.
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
import com.branotro.ilightsinv2.message.YearMessage;
import com.branotro.ilightsinv2.util.ByteUtils;
import com.branotro.ilightsinv2.util.PreferenceStore;
import com.branotro.ilightsinv2.util.UsageTracker;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class StatisticsFragment extends Fragment {
    
    private LineChart chart;
    private TextView firstCostText, secondCostText, firstUsageText, secondUsageText, headerText, footerText;
    /**
     * Year being charted; the month helpers match it against each tracker's count field.
     */
    private int year;
    /**
     * Multiplier that turns a one-decimal usage total into a cost; zero or less makes the cost
     * fields show dashes.
     */
    private float pricePerUnit = 0.0f;
    private MyApplication app;
    /**
     * Copy of the application's group map, keyed by the hex string of a device MAC address, each
     * value being the trackers for that device.
     */
    private HashMap<String, ArrayList<UsageTracker>> groupmap = new HashMap<>();
    /**
     * Copy of the connected devices, summed over by getMonthUsage.
     */
    private ArrayList<Device> devices = new ArrayList<>();
    private String currencySymbol;
    /**
     * When true, refreshChart sets the header and footer texts; when false it leaves them
     * untouched.
     */
    private boolean isInitialized = false;

    /**
     * Must run before setupChart, because refreshChart writes to every view looked up here.
     */
    private void bindViews(View rootView) {
        chart = rootView.findViewById(R.id.chart_total_usage);
        firstCostText = rootView.findViewById(R.id.first_cost_year);
        secondCostText = rootView.findViewById(R.id.second_cost_year);
        firstUsageText = rootView.findViewById(R.id.first_usage_year);
        secondUsageText = rootView.findViewById(R.id.second_usage_year);
        headerText = rootView.findViewById(R.id.header);
        footerText = rootView.findViewById(R.id.footer);
    }

    /**
     * Axis styling is applied before the first refreshChart creates the data sets; later refreshes
     * swap values into those sets and need none of this again.
     */
    private void setupChart() {//Used to set chart layout, only use for once
        //set the label for the chart
        Description description = new Description();
        description.setText("");
        // Touch stays on while scaling is off, so the twelve monthly points cannot be zoomed.
        chart.setTouchEnabled(true);
        chart.setScaleEnabled(false);
        chart.setDescription(description);

        //set the labels for x-axis
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(Color.parseColor("#FFC24B"));
        xAxis.setAxisLineColor(Color.parseColor("#FFC24B"));
        xAxis.enableGridDashedLine(5f, 8f, 0f);
        // Granularity 1 with a forced count of 12 labels gives one label per month index, 1 to 12.
        xAxis.setGranularity(1f);
        xAxis.setLabelCount(12, true);
        xAxis.setEnabled(true);
        //set the labels for y-axis
        YAxis yAxis = chart.getAxisLeft();
        yAxis.setGranularity(1f);
        yAxis.setTextColor(Color.parseColor("#FFC24B"));
        yAxis.setAxisLineColor(Color.parseColor("#FFC24B"));
        yAxis.enableGridDashedLine(5f, 8f, 0f);
        // The left axis starts at 0 so months with no usage sit on the baseline.
        yAxis.setAxisMinimum(0f);
        yAxis.setEnabled(true);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);

        //two sets of entries: usage, and usage plus surplus
        refreshChart();

        // The legend is hidden since both data sets carry empty labels.
        chart.getLegend().setEnabled(false);

        chart.invalidate(); // refresh
    }

    /**
     * Snapshots application state and preferences into fields before anything is drawn.
     */
    private void loadData(){
        app = MyApplication.Companion.getInstance();
        ArrayList<Device> deviceList = app.getConnectedList();
        // The device list is replaced only when the application returns a non-empty list; a null
        // or empty list keeps whatever was copied before.
        if (deviceList != null){
            if (!deviceList.isEmpty()) {
                devices.clear();
                devices.addAll(deviceList);
            }
        }
        Map<String, ArrayList<UsageTracker>> groupMap1 = app.getGroupMap();
        // Unlike devices, an empty but non-null map does replace the copy.
        if(groupMap1!=null){
            groupmap.clear();//clear
            groupmap.putAll(groupMap1);
        }
        isInitialized = app.getInitialized();
        PreferenceStore preferenceStore = PreferenceStore.getInstance(requireContext());
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        // getStatusCode is called with the current calendar year, and its result becomes the
        // charted year.
        year=preferenceStore.getStatusCode(currentYear);
        pricePerUnit=preferenceStore.getScaleFactor();
        // Currency prefix for the cost texts, read from getServerAddress with "￥" passed in.
        currencySymbol = preferenceStore.getServerAddress("￥");
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_general_usage, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lasts from onCreate to onDestroy, which spans more than the view's
        // lifetime.
        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onDateOfYearSelectedEvent(YearMessage m) {
        String strYear = m.getYear();
        year = Integer.parseInt(strYear);
        refreshChart();
        chart.invalidate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * What to do when the fragment view is created:
     * get groupmap
     * get devices in network Arraylist<Device>
     * set up graphic
     * @param rootView
     * @param savedInstanceState
     */
    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        loadData();
        bindViews(rootView);
        setupChart();
    }

    /**
     * Year totals reused across refreshes; each refreshChart resets them before summing the twelve
     * months.
     */
    private UsageTracker.UsageRecord yearTotals;
    /**
     * Rebuilds twelve monthly points and the four total texts for the current year.
     */
    private void refreshChart(){
        ArrayList<Entry> entries1 = new ArrayList<>();
        ArrayList<Entry> entries2 = new ArrayList<>();
        //getting usage info from usageTracker
        if(yearTotals==null) yearTotals=new UsageTracker.UsageRecord();
        yearTotals.surplus=0;
        yearTotals.totalCount=0;
        yearTotals.totalUsage=0;
        float usageInUnit=0f;
        float totalUsageInUnit=0f;
        for (int i=1;i<13;i++) {//loops each month
            UsageTracker.UsageRecord deviceMonthUsage;
            // A zero retry count charts only the current user's device; otherwise every device in
            // devices is summed.
            if(app.getRetryCount()==0){
                deviceMonthUsage = getDeviceMonthUsage(year, i, app.getCurrentUser());
            }else deviceMonthUsage = getMonthUsage(year,i);
            if(deviceMonthUsage!=null){
                yearTotals.totalCount+=deviceMonthUsage.totalCount;
                yearTotals.surplus+=deviceMonthUsage.surplus;
                // Example: a month with totalCount 123 and surplus 45 gives a usage of 12.3 and a
                // total of 16.8.
                totalUsageInUnit = (float)(deviceMonthUsage.totalCount+deviceMonthUsage.surplus)/10f;
                usageInUnit = (float)deviceMonthUsage.totalCount/10f;
            }
            // Rounds to one decimal: 12.34 becomes round(123.4) = 123, then 12.3; values at or
            // below zero are left as they are.
            if(usageInUnit>0)usageInUnit=Math.round(usageInUnit*10f)/10f;
            if(totalUsageInUnit>0)totalUsageInUnit=Math.round(totalUsageInUnit*10f)/10f;
            // Each x value is the month number 1 to 12; entries1 holds usage and entries2 holds
            // usage plus surplus.
            entries1.add(new Entry(i, usageInUnit));
            entries2.add(new Entry(i, totalUsageInUnit));
        }
        if(isInitialized){
            headerText.setText(getString(R.string.label_monthly_total_usage));
            footerText.setText(getString(R.string.label_month_month));
        }
        // Example: a year count of 1234 shows 123.4 with the unit, and with pricePerUnit 0.5 the
        // cost text is the currency symbol followed by the formatted 61.7.
        if (yearTotals.totalCount>0) {
            float yearTotal = (float)yearTotals.totalCount/10f;
            String yearTotalCostText = ByteUtils.formatOneDecimal(yearTotal)+ getString(R.string.unit_kw);
            firstUsageText.setText(yearTotalCostText);

            if(pricePerUnit>0) {
                String directCostText = currencySymbol + ByteUtils.formatOneDecimal((float)yearTotal * pricePerUnit);
                firstCostText.setText(directCostText);
            }
            else firstCostText.setText("— —");//"— —"
        }else {
            firstCostText.setText("— —");
            firstUsageText.setText("— —");
        }
        // Surplus texts follow the same rules as the usage texts and go into the second pair of
        // fields.
        if(yearTotals.surplus>0){
            float surplusUsage=(float)yearTotals.surplus/10f;
            String surplusText = ByteUtils.formatOneDecimal(surplusUsage)+ getString(R.string.unit_kw);
            secondUsageText.setText(surplusText);

            if(pricePerUnit>0) {
                String incirectCostText = currencySymbol + ByteUtils.formatOneDecimal((float)surplusUsage*pricePerUnit);
                secondCostText.setText(incirectCostText);
            }
            else secondCostText.setText("— —");
        }else {
            secondCostText.setText("— —");
            secondUsageText.setText("— —");
        }
        // Once data exists, new values go into the existing sets so the first pass's styling
        // stays; this relies on index 0 being usage and index 1 being the total, as built below.
        if (chart.getData() != null && ((LineData) chart.getData()).getDataSetCount() > 0) {
            ((LineDataSet) ((LineData) chart.getData()).getDataSetByIndex(0)).setValues(entries1);
            ((LineDataSet) ((LineData) chart.getData()).getDataSetByIndex(1)).setValues(entries2);//real total usage (marginal usage + surplus)
            ((LineData) chart.getData()).notifyDataChanged();
            // Both notifications are needed: LineData recomputes its bounds and the chart
            // recomputes its axes; callers then invalidate to redraw.
            chart.notifyDataSetChanged();
        } else {
            // First pass: the usage curve gets a #ffc24b line and the total curve a red line, both
            // with the same translucent fill and with no circles, values or highlighting.
            LineDataSet set1 = new LineDataSet(entries1, "");
            set1.setColor(Color.parseColor("#ffc24b"));
            set1.setDrawCircles(false);
            set1.setCircleColor(Color.parseColor("#ffc24b"));
            set1.setDrawValues(false);
            set1.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            set1.setDrawFilled(true);
            set1.setFillColor(Color.parseColor("#ffc24b"));
            set1.setFillAlpha(100);
            set1.setHighlightEnabled(false);
            LineDataSet set2 = new LineDataSet(entries2, "");
            set2.setColor(Color.parseColor("#ff0000"));
            set2.setDrawCircles(false);
            set2.setCircleColor(Color.parseColor("#ff0000"));
            set2.setDrawValues(false);
            set2.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            set2.setDrawFilled(true);
            set2.setFillColor(Color.parseColor("#ffc24b"));
            set2.setFillAlpha(100);
            set2.setHighlightEnabled(false);

            // The order here fixes the indices that the update branch above uses.
            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1); // add the datasets
            dataSets.add(set2);

            // create a data object with the datasets
            LineData data = new LineData(dataSets);
            // set data
            chart.setData(data);
        }
    }

    /**
     * Sums the given month over this device's trackers whose count equals count, the year passed
     * in. A tracker is included if its scale is positive, or else if the device's power rating
     * lies strictly between 0 and Device.MAX_POWER. Returns an all-zero record when the device has
     * no MAC address or groupmap holds no trackers for it.
     */
    public UsageTracker.UsageRecord getDeviceMonthUsage(int count, int month, Device device){
        UsageTracker.UsageRecord addedRecords=new UsageTracker.UsageRecord();
        byte[] deviceAddress=device.getMacAddress();
        if(deviceAddress!=null) {
            // This key format must match the groupmap keys, which are hex strings of the MAC
            // bytes.
            String bluetooth_address = ByteUtils.bytesToHex(deviceAddress);
            ArrayList<UsageTracker> deviceUsageList = groupmap.get(bluetooth_address);

            if (deviceUsageList != null && deviceUsageList.size()>0) {
                for (int i = 0; i < deviceUsageList.size(); i++) {//loops the device group list
                    UsageTracker usageTracker = deviceUsageList.get(i);
                    if (usageTracker != null && usageTracker.getScale() > 0 && usageTracker.count == count) {
                        UsageTracker.UsageRecord usageRecord = usageTracker.getDailyUsage(month);
                        addedRecords.totalCount += usageRecord.totalCount;
                        addedRecords.totalUsage += usageRecord.totalUsage;
                        addedRecords.surplus += usageRecord.surplus;
                    } else if (usageTracker != null && device.getPowerRating()>0 && device.getPowerRating()<Device.MAX_POWER && usageTracker.count == count) {
                        UsageTracker.UsageRecord usageRecord = usageTracker.getDailyUsage(month);
                        addedRecords.totalCount += usageRecord.totalCount;
                        addedRecords.totalUsage += usageRecord.totalUsage;
                        addedRecords.surplus += usageRecord.surplus;
                    }
                }
            }
        }
        return addedRecords;
    }

    /**
     * Performs the same sum as getDeviceMonthUsage for every device in devices, returning zeros if
     * either collection is empty; a device listed twice is counted twice.
     */
    public UsageTracker.UsageRecord getMonthUsage(int count, int month){
        UsageTracker.UsageRecord addedRecords=new UsageTracker.UsageRecord();
        if(groupmap != null && groupmap.size()>0 && devices != null && devices.size()>0){
            for(int j=0;j<devices.size();j++){
                Device device=devices.get(j);
                byte[] bluetoothAddress=device.getMacAddress();
                if(bluetoothAddress!=null){
                    String bluetooth_address=ByteUtils.bytesToHex(bluetoothAddress);
                    ArrayList<UsageTracker> deviceUsageList = groupmap.get(bluetooth_address);
                    if (deviceUsageList != null && deviceUsageList.size() > 0) {
                        for (int i = 0; i < deviceUsageList.size(); i++) {//loops the device group list
                            UsageTracker usageTracker = deviceUsageList.get(i);
                            if (usageTracker != null && usageTracker.getScale()>0 && usageTracker.count == count) {
                                UsageTracker.UsageRecord usageRecord=usageTracker.getDailyUsage(month);
                                addedRecords.totalCount += usageRecord.totalCount;
                                addedRecords.totalUsage += usageRecord.totalUsage;
                                addedRecords.surplus += usageRecord.surplus;
                            }else if (usageTracker != null && device.getPowerRating()>0 && device.getPowerRating()<Device.MAX_POWER && usageTracker.count == count) {
                                UsageTracker.UsageRecord usageRecord=usageTracker.getDailyUsage(month);
                                addedRecords.totalCount += usageRecord.totalCount;
                                addedRecords.totalUsage += usageRecord.totalUsage;
                                addedRecords.surplus += usageRecord.surplus;
                            }
                        }
                    }
                }
            }
        }
        return addedRecords;
    }
}
