/*
 * Closes the tips dialog shown before a device's controls: it adds one to the stored tip count and
 * saves the never-show-tips checkbox state. It then opens the control dialog that fits the device,
 * passing a control object built around this handler, through which the object reaches the click
 * listener's adapter, activity and device.
 */
package com.branotro.ilightsinv2.activity

import com.branotro.ilightsinv2.dialog.NeverShowTipsBase

class DeviceToggleHandler(val clickListener: AreaDeviceListActivity.DeviceAdapter.SettingClickListener) : NeverShowTipsBase() {

    override fun onClose() {
        super.onClose()
        val newCount = getPrefHelper(clickListener.adapter.activity)!!.getTipCount() + 1
        getPrefHelper(clickListener.adapter.activity)!!.setTipCount(newCount)
        if(neverShowTipsCheckBox!!.isChecked) {
            getPrefHelper(clickListener.adapter.activity)!!.setNeverShowTips(true)
        } else {
            getPrefHelper(clickListener.adapter.activity)!!.setNeverShowTips(false)
        }
        // Three-way is tested first, so a device flagged as both three-way and two-way gets the
        // three-way dialog with a BrightnessSeekListener.
        if (clickListener.device.isThreeWayLight) {
            clickListener.adapter.activity.showThreeWaySwitchDialog(true,
                    clickListener.device.getDisplayName(clickListener.adapter.activity), BrightnessSeekListener(this));
        } else if (clickListener.device.isTwoWayLight) {
            clickListener.adapter.activity.showThreeWaySwitchDialog(false,
                    clickListener.device.getDisplayName(clickListener.adapter.activity), TwoWayLightControl(this));
        } else {
            clickListener.adapter.activity.showColorAdjustDialogOptions(
                    clickListener.device.getDisplayName(clickListener.adapter.activity),
                    true, false,
                    false, SingleLightControl(this));
        }
    }

}
