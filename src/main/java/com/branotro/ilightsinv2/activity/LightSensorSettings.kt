/*
 * Adapts LightSensorDialog to a Device. Each getter reads one of the device's two-byte lux or time
 * fields. onSave writes all five back and sends them in one LuxConfigCommand. The current lux is
 * stored on the device only through setCurrentBrightness and is never sent from here.
 */
package com.branotro.ilightsinv2.activity

import com.branotro.ilightsinv2.command.LuxConfigCommand
import com.branotro.ilightsinv2.device.Device
import com.branotro.ilightsinv2.dialog.LightSensorDialog
import com.branotro.ilightsinv2.util.ByteUtils

/**
 * Light-sensor settings of a listed device: the dialog reads the current lux
 * (ReadLuxCommand); Save sends the on/off and warm/cold lux and the keep time (LuxConfigCommand)
 * and keeps them on the device.
 */
class LightSensorSettings(private val activity: AreaDeviceListActivity, private val device: Device) : LightSensorDialog() {
    override val title get() = device.getDisplayName(activity)
    override val deviceAddress: ByteArray get() = device.deviceAddress
    override val deviceChannel get() = device.endPoint
    override val deviceId get() = device.gatewayDatabaseIndex
    override val currentBrightness get() = ByteUtils.bytesToShort(device.lightSensorCurrentLux)
    override val orderTime get() = ByteUtils.bytesToShort(device.lightSensorKeepTime)
    override val lightTurnOnLux get() = ByteUtils.bytesToShort(device.lightSensorOnLux)
    override val lightTurnOffLux get() = ByteUtils.bytesToShort(device.lightSensorOffLux)
    override val brightnessWarmLux get() = ByteUtils.bytesToShort(device.lightSensorWLux)
    override val brightnessColdLux get() = ByteUtils.bytesToShort(device.lightSensorCLux)

    override fun onCancel() = dismissDialog()

    override fun setCurrentBrightness(i: Int) {
        device.lightSensorCurrentLux = ByteUtils.shortToBytes(i)
    }

    override fun onSave(lightEnable: Boolean, brightnessEnable: Boolean, timePeriod: String, luminanceOff: String,
                        luminanceOn: String, brightnessWarm: String, brightnessCold: String) {
        // Empty or non-numeric text gives 0; for example, "300" gives shortToBytes(300).
        val value = { text: String -> ByteUtils.shortToBytes(text.toIntOrNull() ?: 0) }
        device.lightSensorOnLux = value(luminanceOn)
        device.lightSensorOffLux = value(luminanceOff)
        device.lightSensorWLux = value(brightnessWarm)
        device.lightSensorCLux = value(brightnessCold)
        device.lightSensorKeepTime = value(timePeriod)
        // The fields are set before this lookup, so without a connection the device keeps the new
        // values while nothing is sent. The dialog closes either way.
        activity.gateways[device.gatewayDatabaseIndex]?.let {
            // The argument order is on, off, warm, cold, then keep time, while onSave receives off
            // before on.
            it.sendPacket(LuxConfigCommand.createLuxConfig(it, device.deviceAddress, device.endPoint, device.lightSensorOnLux,
                device.lightSensorOffLux, device.lightSensorWLux, device.lightSensorCLux, device.lightSensorKeepTime).setIsNoDataReturn(true))
        }
        dismissDialog()
    }
}
