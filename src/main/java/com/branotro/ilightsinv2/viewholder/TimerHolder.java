package com.branotro.ilightsinv2.viewholder;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.branotro.ilightsinv2.R;
import com.branotro.ilightsinv2.view.DualStateTextView;
import com.branotro.ilightsinv2.view.FixIOSSwitch;

/**
 * Holds one timer row (item_timer ids): name, times, repeat icon with its days or text, switch and
 * check box. The three show methods each set every repeat view.
 */
public class TimerHolder extends RecyclerView.ViewHolder {
    public View contentLayout;
    public CheckBox selectedCheckbox;
    public TextView name;
    public TextView startTime;
    public TextView endTime;
    public ImageView repeatType;
    public TextView repeatParams;
    public DualStateTextView mondayView;
    public DualStateTextView tuesdayView;
    public DualStateTextView wednesdayView;
    public DualStateTextView thursdayView;
    public DualStateTextView fridayView;
    public DualStateTextView saturdayView;
    public DualStateTextView sundayView;
    public FixIOSSwitch mSwitch;

    public TimerHolder(View itemView) {
        super(itemView);
        contentLayout = itemView;
        selectedCheckbox = itemView.findViewById(R.id.itemTimerSelectedCheckbox);
        name = itemView.findViewById(R.id.itemTimerName);
        startTime = itemView.findViewById(R.id.itemTimerStartTime);
        endTime = itemView.findViewById(R.id.itemTimerEndTime);
        repeatType = itemView.findViewById(R.id.itemTimerRepeatType);
        repeatParams = itemView.findViewById(R.id.itemTimerRepeatParams);
        mondayView = itemView.findViewById(R.id.itemTimerMon);
        tuesdayView = itemView.findViewById(R.id.itemTimerTue);
        wednesdayView = itemView.findViewById(R.id.itemTimerWen);
        thursdayView = itemView.findViewById(R.id.itemTimerThu);
        fridayView = itemView.findViewById(R.id.itemTimerFri);
        saturdayView = itemView.findViewById(R.id.itemTimerSat);
        sundayView = itemView.findViewById(R.id.itemTimerSun);
        mSwitch = itemView.findViewById(R.id.itemTimerShSwitch);
    }

    private void showDays(boolean days) {
        int v = days ? View.VISIBLE : View.GONE;
        DualStateTextView[] all = {mondayView, tuesdayView, wednesdayView, thursdayView, fridayView, saturdayView, sundayView};
        for (DualStateTextView d : all) d.setVisibility(v);
        repeatParams.setVisibility(days ? View.GONE : View.VISIBLE);
    }

    public void showOnceMode() {
        repeatType.setImageResource(R.drawable.timer_repeat_once);
        showDays(false);
    }

    public void showCycleMode() {
        repeatType.setImageResource(R.drawable.timer_repeat_cycle);
        showDays(false);
    }

    public void showWeekMode() {
        repeatType.setImageResource(R.drawable.timer_repeat_week);
        showDays(true);
    }
}
