/*
 * Holds one row with a title, subtitle, switch, checkbox, status, footer, icon and seven
 * DualStateTextView items, and offers three display modes. Each show method sets the icon and
 * flips the seven views and the footer together: the first two modes hide the seven views and show
 * the footer, and the third does the reverse. None of them touches the text, switch, checkbox or
 * status, so an adapter binding a recycled row must set those itself.
 */
package com.branotro.ilightsinv2.viewholder;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.branotro.ilightsinv2.R;
import com.branotro.ilightsinv2.view.DualStateTextView;
import com.branotro.ilightsinv2.view.FixIOSSwitch;

public class DualStateHolder extends RecyclerView.ViewHolder {
    /**
     * The show methods toggle these seven views as one block; no method here sets them one at a
     * time.
     */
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

    /**
     * Every view is looked up once here. A missing id leaves its field null, and the show methods
     * would then throw.
     */
    public DualStateHolder(View itemView) {
        super(itemView);
        titleView = (TextView) itemView.findViewById(R.id.dualStateHolderTitleView);
        subtitleView = (TextView) itemView.findViewById(R.id.dualStateHolderSubtitleView);
        rootLayout = (LinearLayout) itemView.findViewById(R.id.dualStateHolderRootLayout);
        firstStateView = (DualStateTextView) itemView.findViewById(R.id.dualStateHolderFirstStateView);
        secondStateView = (DualStateTextView) itemView.findViewById(R.id.dualStateHolderSecondStateView);
        thirdStateView = (DualStateTextView) itemView.findViewById(R.id.dualStateHolderThirdStateView);
        fourthStateView = (DualStateTextView) itemView.findViewById(R.id.dualStateHolderFourthStateView);
        fifthStateView = (DualStateTextView) itemView.findViewById(R.id.dualStateHolderFifthStateView);
        sixthStateView = (DualStateTextView) itemView.findViewById(R.id.dualStateHolderSixthStateView);
        seventhStateView = (DualStateTextView) itemView.findViewById(R.id.dualStateHolderSeventhStateView);
        statusView = (TextView) itemView.findViewById(R.id.dualStateHolderStatusView);
        switchView = (FixIOSSwitch) itemView.findViewById(R.id.dualStateHolderSwitchView);
        footerView = (TextView) itemView.findViewById(R.id.dualStateHolderFooterView);
        iconView = (ImageView) itemView.findViewById(R.id.dualStateHolderIconView);
        checkBox = (CheckBox) itemView.findViewById(R.id.dualStateHolderCheckBox);
    }

    /**
     * Shows the timer_repeat_once icon and the footer; it differs from showSecondState only in the
     * icon.
     */
    public void showFirstState() {
        iconView.setImageResource(R.drawable.timer_repeat_once);
        firstStateView.setVisibility(View.GONE);
        secondStateView.setVisibility(View.GONE);
        thirdStateView.setVisibility(View.GONE);
        fourthStateView.setVisibility(View.GONE);
        fifthStateView.setVisibility(View.GONE);
        sixthStateView.setVisibility(View.GONE);
        seventhStateView.setVisibility(View.GONE);
        // The footer is the only view these two modes show; setting GONE on the seven views frees
        // their space for it.
        footerView.setVisibility(View.VISIBLE);
    }

    /**
     * Produces the same layout as showFirstState, with timer_repeat_cycle as the icon.
     */
    public void showSecondState() {
        iconView.setImageResource(R.drawable.timer_repeat_cycle);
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
     * Shows the timer_repeat_week icon and all seven state views.
     */
    public void showThirdState() {
        iconView.setImageResource(R.drawable.timer_repeat_week);
        firstStateView.setVisibility(View.VISIBLE);
        secondStateView.setVisibility(View.VISIBLE);
        thirdStateView.setVisibility(View.VISIBLE);
        fourthStateView.setVisibility(View.VISIBLE);
        fifthStateView.setVisibility(View.VISIBLE);
        sixthStateView.setVisibility(View.VISIBLE);
        seventhStateView.setVisibility(View.VISIBLE);
        // The footer is set to GONE rather than INVISIBLE, so it takes no space while the seven
        // views are shown.
        footerView.setVisibility(View.GONE);
    }
}
