package com.branotro.ilightsinv2.viewholder;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.branotro.ilightsinv2.view.DualStateTextView;
import com.branotro.ilightsinv2.view.FixIOSSwitch;

/**
 * Holds a row with seven state views. The three show methods each set every state view, so states
 * can be switched in any order.
 */
public class DualStateHolder extends RecyclerView.ViewHolder {
    public DualStateTextView firstStateView;
    public DualStateTextView secondStateView;
    public DualStateTextView thirdStateView;
    public DualStateTextView fourthStateView;
    public DualStateTextView fifthStateView;
    public DualStateTextView sixthStateView;
    public DualStateTextView seventhStateView;
    public TextView footerView;
    public ImageView iconView;
    public CheckBox checkBox;
    public LinearLayout rootLayout;
    public TextView statusView;
    public FixIOSSwitch switchView;
    public TextView subtitleView;
    public TextView titleView;

    public DualStateHolder(View itemView) {
        super(itemView);
        titleView = (TextView) itemView.findViewById(2131296837);
        subtitleView = (TextView) itemView.findViewById(2131296843);
        rootLayout = (LinearLayout) itemView.findViewById(2131296835);
        firstStateView = (DualStateTextView) itemView.findViewById(2131296836);
        secondStateView = (DualStateTextView) itemView.findViewById(2131296846);
        thirdStateView = (DualStateTextView) itemView.findViewById(2131296847);
        fourthStateView = (DualStateTextView) itemView.findViewById(2131296845);
        fifthStateView = (DualStateTextView) itemView.findViewById(2131296834);
        sixthStateView = (DualStateTextView) itemView.findViewById(2131296840);
        seventhStateView = (DualStateTextView) itemView.findViewById(2131296844);
        statusView = (TextView) itemView.findViewById(2131296833);
        switchView = (FixIOSSwitch) itemView.findViewById(2131296842);
        footerView = (TextView) itemView.findViewById(2131296838);
        iconView = (ImageView) itemView.findViewById(2131296839);
        checkBox = (CheckBox) itemView.findViewById(2131296841);
    }

    /**
     * Icon A: all seven state views hidden and the footer shown.
     */
    public void showFirstState() {
        iconView.setImageResource(2131230919);
        firstStateView.setVisibility(View.GONE);
        secondStateView.setVisibility(View.GONE);
        thirdStateView.setVisibility(View.GONE);
        fourthStateView.setVisibility(View.GONE);
        fifthStateView.setVisibility(View.GONE);
        sixthStateView.setVisibility(View.GONE);
        seventhStateView.setVisibility(View.GONE);
        footerView.setVisibility(View.VISIBLE);
    }

    /**
     * Same layout as showFirstState but with a different icon.
     */
    public void showSecondState() {
        iconView.setImageResource(2131230924);
        firstStateView.setVisibility(View.GONE);
        secondStateView.setVisibility(View.GONE);
        thirdStateView.setVisibility(View.GONE);
        fourthStateView.setVisibility(View.GONE);
        fifthStateView.setVisibility(View.GONE);
        sixthStateView.setVisibility(View.GONE);
        seventhStateView.setVisibility(View.GONE);
        footerView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows all seven state views and hides the footer.
     */
    public void showThirdState() {
        iconView.setImageResource(2131230923);
        firstStateView.setVisibility(View.VISIBLE);
        secondStateView.setVisibility(View.VISIBLE);
        thirdStateView.setVisibility(View.VISIBLE);
        fourthStateView.setVisibility(View.VISIBLE);
        fifthStateView.setVisibility(View.VISIBLE);
        sixthStateView.setVisibility(View.VISIBLE);
        seventhStateView.setVisibility(View.VISIBLE);
        footerView.setVisibility(View.GONE);
    }
}
