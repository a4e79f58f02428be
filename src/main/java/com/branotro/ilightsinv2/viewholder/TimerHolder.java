/*
 * Exposes the views of the DualStateHolder row under timer-specific names, and maps its first
 * three display states to the once, cycle and week modes. It holds no state of its own; every
 * field aliases a field of the parent.
 */
package com.branotro.ilightsinv2.viewholder;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.branotro.ilightsinv2.view.DualStateTextView;
import com.branotro.ilightsinv2.view.FixIOSSwitch;

/**
 * One timer row (dualStateHolder ids): the parent's views under the names its callers use, and its
 * three states as the once, cycle and week repeat modes.
 */
public class TimerHolder extends DualStateHolder {
    /**
     * These initialisers run after super(itemView) returns, so they capture whatever the parent
     * constructor assigned. A later reassignment of a parent field would not be seen through these
     * aliases.
     */
    public final View contentLayout = rootLayout;
    public final CheckBox selectedCheckbox = checkBox;
    public final TextView name = titleView;
    public final TextView startTime = subtitleView;
    public final TextView endTime = statusView;
    public final TextView repeatParams = footerView;
    /**
     * The seven state views map in order, first to Monday through seventh to Sunday, so the day
     * order depends on the parent's view order.
     */
    public final DualStateTextView mondayView = firstStateView;
    public final DualStateTextView tuesdayView = secondStateView;
    public final DualStateTextView wednesdayView = thirdStateView;
    public final DualStateTextView thursdayView = fourthStateView;
    public final DualStateTextView fridayView = fifthStateView;
    public final DualStateTextView saturdayView = sixthStateView;
    public final DualStateTextView sundayView = seventhStateView;
    public final FixIOSSwitch mSwitch = switchView;

    public TimerHolder(View itemView) {
        super(itemView);
    }

    /**
     * Once, cycle and week map to the parent's first, second and third states respectively.
     */
    public void showOnceMode() {
        showFirstState();
    }

    public void showCycleMode() {
        showSecondState();
    }

    public void showWeekMode() {
        showThirdState();
    }
}
