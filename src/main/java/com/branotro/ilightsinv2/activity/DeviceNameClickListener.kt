/*
 * Shows a three-button dialog titled with the device's display name; GatewayOnOffDialogCallback
 * reads adapter, device and holder from this listener.
 */
package com.branotro.ilightsinv2.activity

import android.view.View
import com.branotro.ilightsinv2.device.Device

class DeviceNameClickListener(val adapter: AreaDeviceListActivity.DeviceAdapter, val device: Device,
                              val holder: AreaDeviceListActivity.DeviceViewHolder) : View.OnClickListener {

    override fun onClick(v: View?) {
        adapter.activity.showThreeButtonDialog(device.getDisplayName(adapter.activity), GatewayOnOffDialogCallback(this));
    }
}
