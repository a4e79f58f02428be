package com.branotro.ilightsinv2.activity

import android.view.View
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.g.message.SceneDevice
import com.branotro.ilightsinv2.viewholder.DeviceHolder

/**
 * Opens the brightness panel for one scene device, or shows a warning instead when its gateway is
 * remote. The item must be a SceneDeviceDetail, or the cast throws.
 */
class BrightnessClickListener(val adapter: SceneDefaultActivity.DeviceFragment.DeviceAdapter, val item: Any, val preset: Int, val holder: DeviceHolder) : View.OnClickListener {
    override fun onClick(v: View) {
        if ((item as SceneDevice.SceneDeviceDetail).gatewayisRemote) {
            adapter.fragment.setTitleRes(R.string.warning_remote)
        } else {
            val ac = adapter.fragment.sceneActivity
            // The listener keeps this click listener so it can reach the item, the preset and the
            // holder's switch state later. The colour-temperature row only for the types that have one.
            val withColorTemp = item.DeviceType == 2 || item.DeviceType == 20002 || item.DeviceType == 30002
            ac.showColorAdjustDialogOptions(item.name, true, withColorTemp, false, BrightnessSeekBarListener(this))
        }
    }


}
