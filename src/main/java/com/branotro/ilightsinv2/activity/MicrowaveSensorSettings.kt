/*
 * Adapts BaseMicrowaveSensorParamsDialog to a Device. The getters read the sensor fields stored on
 * the device and the setters write back into them, except the live brightness, which lives only in
 * current. onSave reads the two hold-time boxes and the AD box from the dialog and stores them. It
 * then sends two SetSensorConfigCommand packets: the automatic switch first, then the full
 * parameter set. Keep-time automation, sensor name, type, run count and long auto time are all
 * fixed values.
 */
package com.branotro.ilightsinv2.activity

import com.branotro.ilightsinv2.command.SetSensorConfigCommand
import com.branotro.ilightsinv2.device.Device
import com.branotro.ilightsinv2.dialog.BaseMicrowaveSensorParamsDialog
import com.branotro.ilightsinv2.util.ByteUtils

/**
 * Microwave-sensor settings of a listed device, shown from the device's fields: the dialog
 * reads the live brightness (ReadMicrowaveSensorCommand); Save keeps what it edits on the device and sends it
 * (SetSensorConfigCommand): the automatic-brightness switch in the toggle form, the rest in the
 * full form.
 */
class MicrowaveSensorSettings(private val activity: AreaDeviceListActivity, private val device: Device) : BaseMicrowaveSensorParamsDialog() {
    /**
     * Holds only the dialog's live reading; it is never stored on the device or sent.
     */
    private var current = 0

    override fun getDeviceIndex() = device.gatewayDatabaseIndex
    override fun getDeviceAddress(): ByteArray = device.deviceAddress
    override fun getChannel() = device.endPoint
    override fun getRawParams(): ByteArray = device.deviceParams
    override fun getTitle() = device.getDisplayName(activity)
    /**
     * Byte.toInt keeps the sign, so a stored byte 0xC8 reads back as -56.
     */
    override fun getMaxBrightness() = device.microwaveSensorMaxLight.toInt()
    override fun getMinBrightness() = device.microwaveSensorMinLight.toInt()
    override fun getCenterBrightness() = device.microwaveSensorCenterLight.toInt()
    override fun getCurrentBrightness() = current
    override fun getAdBrightness() = ByteUtils.bytesToShort(device.microwaveSensorCheckAD)
    override fun getMaxKeepTime() = device.microwaveSensorMaxLightKeepTime.toInt()
    override fun getCenterKeepTime() = device.microwaveSensorCenterLightKeepTime.toInt()
    override fun getSensorName(): String? = null
    override fun getSensorType() = 0
    override fun getSensorDistanceIndex() = device.microwaveSensorSencingDistance.toInt()
    override fun isAutoBrightness() = device.microwaveSensorIsAuto.toInt() == 1
    override fun isAutoBrightnessSupported() = true
    override fun setAutoBrightness(boolean: Boolean) {
        device.microwaveSensorIsAuto = (if (boolean) 1 else 0).toByte()
    }
    override fun isKeepTimeSupported() = false
    override fun setMaxBrightness(max: Int) {
        // toByte keeps only the low eight bits, so 200 is stored as 0xC8 and comes back as -56
        // through getMaxBrightness.
        device.microwaveSensorMaxLight = max.toByte()
    }
    override fun setMinBrightness(min: Int) {
        device.microwaveSensorMinLight = min.toByte()
    }
    override fun setCenterBrightness(center: Int) {
        device.microwaveSensorCenterLight = center.toByte()
    }
    override fun setCurrentBrightness(current: Int) {
        this.current = current
    }
    override fun setSensorDistanceIndex(value: Int) {
        device.microwaveSensorSencingDistance = value.toByte()
    }
    override fun isMaxKeepTimeAuto() = false
    override fun isCenterKeepTimeAuto() = false
    override fun setMaxKeepTimeAuto(value: Boolean) {}
    override fun setCenterKeepTimeAuto(value: Boolean) {}
    override fun getKeepLongAutoTime() = 0
    override fun getSensorRunNum() = 0
    override fun onCancel() = dismissDialogWindow()

    override fun onSave() {
        // The hold times are shown multiplied by 10.
        device.microwaveSensorMaxLightKeepTime = ((maxBrightnessKeepTimeEditText.text.toString().toIntOrNull() ?: 0) / 10).toByte()
        device.microwaveSensorCenterLightKeepTime = ((centerBrightnessKeepTimeEditText.text.toString().toIntOrNull() ?: 0) / 10).toByte()
        // The AD box is read only in automatic mode; otherwise the stored AD value stays as it
        // was.
        if (isAutoBrightness()) device.microwaveSensorCheckAD = ByteUtils.shortToBytes(getMaxBrightnessAdText().toIntOrNull() ?: 0)
        // Both packets go on the same connection in this order. With no connection for the
        // device's gateway index neither is sent, but the edited fields stay on the device and the
        // dialog still closes.
        activity.gateways[device.gatewayDatabaseIndex]?.let {
            it.sendPacket(SetSensorConfigCommand.create(it, device.deviceAddress, device.endPoint, isAutoBrightness()))
            // Centre and minimum level, both hold times and the distance; the two-byte field is the
            // top brightness, the AD value in automatic mode (which shows that field instead of the
            // level) or else the level.
            it.sendPacket(SetSensorConfigCommand.create(it, device.deviceAddress, device.endPoint,
                device.microwaveSensorCenterLight, device.microwaveSensorMinLight, device.microwaveSensorMaxLightKeepTime,
                device.microwaveSensorCenterLightKeepTime, device.microwaveSensorSencingDistance,
                if (isAutoBrightness()) device.microwaveSensorCheckAD else ByteUtils.shortToBytes(getMaxBrightness())))
        }
        dismissDialogWindow()
    }
}
