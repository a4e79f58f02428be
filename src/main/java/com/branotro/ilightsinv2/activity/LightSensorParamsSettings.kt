/*
 * Adapts LightSensorParamsDialog to a Device. The getters turn the device's two-byte lux and time
 * fields into numbers for the dialog. setLux and saveParams write the edited values back before
 * anything is sent. The mode is fixed at 0, and setMode ignores its input.
 */
package com.branotro.ilightsinv2.activity

import com.branotro.ilightsinv2.command.SetKeepLuxTimeCommand
import com.branotro.ilightsinv2.device.Device
import com.branotro.ilightsinv2.dialog.LightSensorParamsDialog
import com.branotro.ilightsinv2.util.ByteUtils

/**
 * Settings of a listed device's plain (not colour-temperature) light sensor: the dialog reads
 * the current lux (ReadLuxCommand); Save sends the keep lux and keep time (SetKeepLuxTimeCommand)
 * and keeps them on the device.
 */
class LightSensorParamsSettings(private val activity: AreaDeviceListActivity, private val device: Device) : LightSensorParamsDialog() {
    override val deviceId get() = device.gatewayDatabaseIndex
    override fun getDialogTitle() = device.getDisplayName(activity)
    override fun getCurrentBrightness() = ByteUtils.bytesToShort(device.lightSensorCurrentLux)
    override fun getLuxValue() = ByteUtils.bytesToShort(device.lightSensorKeepLux)
    override fun getTimeValue() = ByteUtils.bytesToShort(device.lightSensorKeepTime)
    override fun getMode() = 0
    override fun getDeviceChannel() = device.endPoint
    override fun getDeviceAddress(): ByteArray = device.deviceAddress
    // No mode row: nothing here keeps or sends a day-light mode, even for a device that can switch it (isCanSwitchDayLightMode).
    override fun supportsDayLightMode() = false
    override fun withFloatingPoint() = false
    override fun setMode(mode: Int) {}
    override fun onCancel() = dismissDialog()

    override fun setLux(currentLux: Int) {
        device.lightSensorCurrentLux = ByteUtils.shortToBytes(currentLux)
    }

    override fun saveParams(lux: String, time: String) {
        // Empty or non-numeric text becomes 0. The values are stored on the device before the
        // send, so they stay even when no gateway is found.
        device.lightSensorKeepLux = ByteUtils.shortToBytes(lux.toIntOrNull() ?: 0)
        device.lightSensorKeepTime = ByteUtils.shortToBytes(time.toIntOrNull() ?: 0)
        // With no connection for the device's gateway index nothing is sent, yet the dialog still
        // closes.
        activity.gateways[device.gatewayDatabaseIndex]?.let {
            it.sendPacket(SetKeepLuxTimeCommand.create(it, device.deviceAddress, device.endPoint, device.lightSensorKeepLux,
                device.lightSensorKeepTime).setIsNoDataReturn(true))
        }
        dismissDialog()
    }
}
