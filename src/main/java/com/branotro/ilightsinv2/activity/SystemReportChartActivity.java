/*
 * Hosts a year chart and a month chart in one placeholder and swaps them when the radio group
 * changes, with a footer label that shows the chosen year or month. Tapping the label opens a
 * number picker whose choice is shown, stored in PreferenceStore and posted as a YearMessage or a
 * DateRangeMessage for the charts. onCreate must build both fragments before initViews, which adds
 * or restores one, and must wire the listeners last. periodType and currentFragment together
 * record which view is showing, and the selected year and month strings carry the picker state
 * between taps.
 */
package com.branotro.ilightsinv2.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.branotro.ilightsinv2.R;
import com.branotro.ilightsinv2.base.BaseToolbarActivity;
import com.branotro.ilightsinv2.dialog.PanelEventListener;
import com.branotro.ilightsinv2.statistics.MonthChartFragment;
import com.branotro.ilightsinv2.statistics.StatisticsFragment;
import com.branotro.ilightsinv2.message.DateRangeMessage;
import com.branotro.ilightsinv2.message.YearMessage;
import com.branotro.ilightsinv2.util.PreferenceStore;

import java.util.ArrayList;
import java.util.Calendar;

public class SystemReportChartActivity extends BaseToolbarActivity {

    private RadioGroup periodGroup;
    private TextView valueText;

    private Fragment monthFragment;
    private Fragment yearFragment;
    private Fragment currentFragment;
    /**
     * 1 means the year view and 2 the month view; it decides which picker the label opens, and it
     * starts at 1 because the year fragment is shown first.
     */
    private int periodType = 1;
    /**
     * Both are kept as decimal strings and parsed back with Integer.parseInt when a picker opens;
     * initViews fills them from stored ints, and the pickers write them only from int values.
     */
    public String selectedYear;
    public String selectedMonth;
    @Override
    public int getLayoutResId() {
        return R.layout.activity_system_report_chart;
    }

    private void initExtras() {

    }

    private void initToolbar() {
        // New fragment objects are made on every create; initViews may swap one of them for the
        // instance that the fragment manager restored.
        yearFragment = new StatisticsFragment();
        monthFragment = new MonthChartFragment();
    }

    private void initViews() {
        periodGroup = findViewById(R.id.year_month_period);
        valueText = findViewById(R.id.common_footer_value);

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so adding 1 gives 1 to 12, the same range the month picker
        // offers.
        int month = calendar.get(Calendar.MONTH) + 1;
        // 获取存储的年份和月份，如果没有则使用默认值
        int storedYear = PreferenceStore.getInstance(this).getStatusCode(year);
        // The current year and month are the defaults when nothing is stored; the same getter and
        // setter pairs are used when a choice is saved below, so they must stay matched.
        int storedMonth = PreferenceStore.getInstance(this).getPageIndex(month);
        selectedYear = String.valueOf(storedYear);
        selectedMonth = String.valueOf(storedMonth);
        
        // 初始显示年份
        valueText.setText(selectedYear);
        
        // When the activity is recreated, the fragment manager already holds the fragment in the
        // placeholder, so that instance is reused instead of adding a second one on top.
        Fragment restored = getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
        if (restored instanceof MonthChartFragment) {
            monthFragment = restored;
        } else if (restored != null) {
            // Any restored fragment that is not a MonthChartFragment is taken as the year
            // fragment.
            yearFragment = restored;
        } else {
            // 启动年份fragment
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_placeholder, yearFragment)
                    .commit();
        }
        // Must match the fragment on screen, or the first switchFragment call to that view
        // would replace it again.
        currentFragment = restored != null ? restored : yearFragment;
    }

    private void setupListeners() {
        periodGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                switch (id) {
                    case R.id.period_year:
                        switchFragment(yearFragment);
                        periodType = 1;
                        valueText.setText(selectedYear);  // 恢复显示年份
                        break;

                    case R.id.period_month:
                        switchFragment(monthFragment);
                        periodType = 2;
                        valueText.setText(selectedMonth);  // 显示月份
                        break;
                }
            }
        });

        valueText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (periodType==1) {
                    ArrayList<Integer> tempData = new ArrayList<>();
                    Calendar calendar = Calendar.getInstance();
                    int currentYear = calendar.get(Calendar.YEAR);
                    // Ten entries, from currentYear - 9 up to currentYear, so index 0 is nine
                    // years back and index 9 is this year.
                    for (int i = currentYear - 9; i < currentYear + 1; i++) {
                        tempData.add(i);
                    }
                    // 获取当前存储的年份
                    int storedYear = Integer.parseInt(selectedYear);
                    // Position of the stored year in that list: a stored year equal to the current
                    // one gives 9, and three years back gives 6; a year older than the list would
                    // go negative and is clamped to 0.
                    int selectedIndex = storedYear + 9 - currentYear; 
                    if (selectedIndex < 0) {
                        selectedIndex = 0;  // 如果计算出的索引小于0，使用默认值
                    }

                    showIntPickerDialog(getString(R.string.select_year), tempData, selectedIndex, new PanelEventListener() {
                        @Override
                        public void onValueChanged(int value) {
                            super.onValueChanged(value);
                            // Picking the value already shown does nothing, so no event is posted
                            // and nothing is rewritten.
                            if(selectedYear.equals(String.valueOf(value))){
                                return;
                            }
                            valueText.setText(String.valueOf(value));
                            selectedYear = String.valueOf(value);
                            // 发送年份消息
                            postEvent(new YearMessage(selectedYear));
                            // 保存选择的年份
                            PreferenceStore.getInstance(SystemReportChartActivity.this).setStatusCode(value);
                        }
                    });
                }
                if (periodType==2){

                    ArrayList<Integer> tempData = new ArrayList<>();

                    for (int i = 1; i < 13; i++) {
                        tempData.add(i);
                    }

                    // 获取当前选中的月份
                    int currentMonth = Integer.parseInt(selectedMonth);

                    // Months are listed 1 to 12, so a stored month 5 opens the picker at index 4.
                    showIntPickerDialog(getString(R.string.select_month), tempData, currentMonth - 1, new PanelEventListener() {
                        @Override
                        public void onValueChanged(int value) {
                            super.onValueChanged(value);
                            if(selectedMonth.equals(String.valueOf(value))){
                                return;
                            }
                            valueText.setText(String.valueOf(value));
                            // The month event carries the year too, so the month chart is built
                            // for whatever year was last chosen in the year view.
                            selectedMonth = String.valueOf(value);
                            
                            // 发送年份和月份消息
                            postEvent(new DateRangeMessage(selectedYear, selectedMonth));
                            // 保存选择的月份
                            PreferenceStore.getInstance(SystemReportChartActivity.this).setPageIndex(value);
                        }
                    });
                }
            }
        });
    }

    private void setupTitle() {
        setTitle(R.string.settings_chart_title);
    }

    /**
     * Does nothing when the fragment is already current. Otherwise both branches replace the
     * placeholder content and then record the new current fragment, so repeated taps on the same
     * radio button do not add it again.
     */
    private void switchFragment(Fragment fragment) {
        if (currentFragment != fragment) {
            if (!fragment.isAdded()) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_placeholder, fragment)
                        .commit();
            } else {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_placeholder, fragment)
                        .commit();
            }
            currentFragment = fragment;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initExtras();
        initToolbar();
        initViews();
        setupTitle();
        setupListeners();
    }
}
