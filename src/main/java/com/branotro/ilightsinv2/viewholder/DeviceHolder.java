/*
 * Holds the views of one device row and switches them between modes, because a recycled row keeps
 * whatever the previous item set. bindState shows the checkbox and switch for selection.
 * resetState returns the row to an arrow-only state with every layout click listener and
 * background cleared. hideContent hides all the controls. The visibility values 0 and 8 are
 * View.VISIBLE and View.GONE.
 */
package com.branotro.ilightsinv2.viewholder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.branotro.ilightsinv2.R;
import com.branotro.ilightsinv2.view.FixIOSSwitch;

public class DeviceHolder extends RecyclerView.ViewHolder {
    public CheckBox checkBox;
    public LinearLayout extraLayout;
    public LinearLayout bottomLayout;
    public LinearLayout clickLayout;
    public TextView hintView;
    public ImageView arrowView;
    public ImageView iconView;
    public LinearLayout rootLayout;
    public FixIOSSwitch switchView;
    public TextView subtitleView;
    public TextView timeView;
    public TextView titleView;
    public TextView valueText;

    public DeviceHolder(View itemView) {
        super(itemView);
        iconView = (ImageView) itemView.findViewById(R.id.deviceHolderIconView);
        titleView = (TextView) itemView.findViewById(R.id.deviceHolderTitleView);
        arrowView = (ImageView) itemView.findViewById(R.id.deviceHolderArrowView);
        RelativeLayout layout = (RelativeLayout) itemView.findViewById(R.id.deviceHolderLayout);
        checkBox = (CheckBox) itemView.findViewById(R.id.deviceHolderCheckBox);
        switchView = (FixIOSSwitch) itemView.findViewById(R.id.deviceHolderSwitchView);
        rootLayout = (LinearLayout) itemView.findViewById(R.id.deviceHolderRootLayout);
        hintView = (TextView) itemView.findViewById(R.id.deviceHolderHintView);
        subtitleView = (TextView) itemView.findViewById(R.id.deviceHolderSubtitleView);
        timeView = (TextView) itemView.findViewById(R.id.deviceHolderTimeView);
        clickLayout = (LinearLayout) itemView.findViewById(R.id.deviceHolderClickLayout);
        valueText = (TextView) itemView.findViewById(R.id.deviceHolderValueText);
        bottomLayout = (LinearLayout) itemView.findViewById(R.id.deviceHolderBottomLayout);
        extraLayout = (LinearLayout) itemView.findViewById(R.id.deviceHolderExtraLayout);
    }

    public DeviceHolder(Context mContext, ViewGroup mParent) {
        // Inflates item_device_holder with the parent so its layout params resolve, but with
        // attachToRoot false, because RecyclerView attaches the row itself.
        this(LayoutInflater.from(mContext).inflate(R.layout.item_device_holder, mParent, false));
    }

    /**
     * Puts the row into selection mode: the checkbox and switch are visible, the arrow is gone,
     * the checkbox is unchecked with no background, and the hint shows only when check is true.
     */
    public void bindState(boolean check) {
        this.checkBox.setVisibility(0);
        this.arrowView.setVisibility(8);
        this.switchView.setVisibility(0);
        // The checked-change listener is not cleared first, so any listener still attached fires
        // on this uncheck; attach new listeners only after calling this method.
        this.checkBox.setChecked(false);
        this.checkBox.setBackground(null);
        if (check) {
            showHint();
        } else {
            hideHint();
        }
        // Only the root becomes clickable; the inner layouts keep whatever clickable state they
        // had before.
        this.rootLayout.setClickable(true);
    }

    /**
     * Unlike resetState, this also hides the arrow and clears the row's own click listener.
     */
    public void hideContent() {
        this.checkBox.setVisibility(8);
        this.arrowView.setVisibility(8);
        this.switchView.setVisibility(8);
        this.hintView.setVisibility(8);
        this.rootLayout.setClickable(false);
        this.clickLayout.setClickable(false);
        this.bottomLayout.setClickable(false);
        this.extraLayout.setClickable(false);
        // The listener is removed first so the uncheck that follows does not call the previous
        // item's callback.
        this.checkBox.setOnCheckedChangeListener(null);
        this.checkBox.setChecked(false);
        this.itemView.setOnClickListener(null);
    }

    public void hideHint() {
        this.hintView.setVisibility(8);
    }

    /**
     * Leaves the checkbox listener in place, so the uncheck below can still reach it; itemView's
     * own click listener is not cleared here.
     */
    public void resetState() {
        this.checkBox.setVisibility(8);
        this.arrowView.setVisibility(0);
        this.switchView.setVisibility(8);
        this.hintView.setVisibility(8);
        this.checkBox.setChecked(false);
        this.rootLayout.setOnClickListener(null);
        this.rootLayout.setClickable(false);
        // Each layout's background is reset to null, which drops any background a previous bind
        // set.
        this.rootLayout.setBackground(null);
        this.clickLayout.setOnClickListener(null);
        this.clickLayout.setClickable(false);
        this.clickLayout.setBackground(null);
        this.bottomLayout.setOnClickListener(null);
        this.bottomLayout.setClickable(false);
        this.bottomLayout.setBackground(null);
        this.extraLayout.setOnClickListener(null);
        this.extraLayout.setClickable(false);
        this.extraLayout.setBackground(null);
    }

    public void showHint() {
        this.hintView.setVisibility(0);
    }

    /**
     * Works the same as calling showHint or hideHint according to the flag; bindState makes the
     * same choice.
     */
    public void toggleHint(boolean show) {
        if (show) {
            showHint();
        } else {
            hideHint();
        }
    }
}
