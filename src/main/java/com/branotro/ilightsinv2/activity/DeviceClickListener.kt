/*
 * Opens a device row's adjust flow on click, but only while the row's switch is checked. Until the
 * tip is confirmed it shows the tips dialog, otherwise the color-adjust dialog, each backed by a
 * callback from the adapter's inner DeviceClickListener.
 */
package com.branotro.ilightsinv2.activity

import android.view.View
import com.branotro.ilightsinv2.device.Device

class DeviceClickListener(private val adapter: AreaDeviceListActivity.DeviceAdapter, private val holder: AreaDeviceListActivity.DeviceViewHolder, private val device: Device,
                          private val position: Int) : View.OnClickListener {

    override fun onClick(v: View?) {
        if (!holder.switchView.isCheck()) return
        if (!getPrefHelper(adapter.activity).isTipConfirmed()) {
            // The first argument becomes true once the tip count reaches 3.
            adapter.activity.showTipsDialog(getPrefHelper(adapter.activity).getTipCount() >= 3,
                    adapter.DeviceClickListener(holder, device, position).DeviceSaveAction())
        } else {
            adapter.activity.showColorAdjustDialogOptions(device.getDisplayName(adapter.activity),
                    true, true, true,
                    adapter.DeviceClickListener(holder, device, position).DeviceControlCallbacks())
        }
    }
}
