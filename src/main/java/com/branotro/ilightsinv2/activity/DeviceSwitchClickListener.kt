/*
 * Opens the three-switch dialog for the row's device, only while the row's switch is checked; the
 * last argument is the negation of device.isTwoSWitch.
 */
package com.branotro.ilightsinv2.activity

import android.view.View
import com.branotro.ilightsinv2.device.Device

class DeviceSwitchClickListener(val adapter: AreaDeviceListActivity.DeviceAdapter, val holder: AreaDeviceListActivity.DeviceViewHolder,
                                val device: Device) : View.OnClickListener {

    override fun onClick(v: View?) {
        if (!holder.switchView.isCheck()) return
        adapter.activity.showThreeSwitchDialog(device.getDisplayName(adapter.activity), ChannelDialogCallback(this), !device.isTwoSWitch)
    }
}
