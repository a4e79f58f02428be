/*
 * Edits a device's parameters in a dialog and sends only the changed ones to the device in one
 * command. The constructor copies the activity's current values into fields, and the base dialog
 * reads and changes them through the getter and setter overrides. onSave parses and range-checks
 * the typed fields, then compares each field with the activity's value. It writes each value back
 * to the activity and packs every difference into one payload. Until onSave succeeds, the fields
 * hold the dialog's pending values and the activity keeps the last saved ones.
 */
package com.branotro.ilightsinv2.activity

import android.view.View
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.dialog.DeviceParamsDialog
import com.branotro.ilightsinv2.command.CommandPacket
import com.branotro.ilightsinv2.util.ByteUtils
import java.lang.System.arraycopy

class DeviceSettingsSaver(private val deviceEditActivity: DeviceEditActivity) :
    DeviceParamsDialog() {
    private var deviceType = 0
    private var delayLightMinBrightness = 0
    private var dischargeTime = 0
    private var deviceName: String
    private var lifeHour = 0
    /**
     * Only the getter reads this; onSave neither changes nor sends it.
     */
    private var curLifeHour: Int
    private var saveState = 0
    private var pirRestartTime = 0
    private var photoValue = 0
    private var plugWarningValue = 0
    private var emergencyLevel = 0
    private var emergencyStart = 0
    /**
     * Sensor mode labels feed the plug warning choice through getTypE1and10VOptions, and device
     * mode labels feed the baud-rate choice through getBaudRateOptions.
     */
    private var senserModeNames: Array<String>
    private var deviceModeNames: Array<String>

    /**
     * Snapshot of the activity's values under different names: photoValue from baudrate,
     * plugWarningValue from type1_10V, emergencyStart from resetNum, emergencyLevel from
     * saveOffStatus and deviceType from commandTime. onSave writes each one back to the same
     * activity property.
     */
    init {
        deviceName = deviceEditActivity.device.getDisplayName(deviceEditActivity)
        lifeHour = deviceEditActivity.lifeHour
        curLifeHour = deviceEditActivity.currLifeHour
        saveState = deviceEditActivity.saveState
        pirRestartTime = deviceEditActivity.autoRunSensorTime
        dischargeTime = deviceEditActivity.dischargeTime
        photoValue = deviceEditActivity.baudrate
        plugWarningValue = deviceEditActivity.type1_10V
        delayLightMinBrightness = deviceEditActivity.daylightMinDim
        emergencyStart = deviceEditActivity.resetNum
        emergencyLevel = deviceEditActivity.saveOffStatus
        senserModeNames = deviceEditActivity.resources.getStringArray(R.array.sensor_mode_names)
        deviceModeNames = deviceEditActivity.resources.getStringArray(R.array.device_mode_names)
        deviceType = deviceEditActivity.commandTime
    }

    /**
     * Closes the dialog without touching the activity, so pending edits are dropped.
     */
    override fun onCancel() {
        super.onCancel()
        dismissDialog()
    }

    override fun onSave() {
        // These locals shadow the fields of the same name and hold the parsed text. A setting
        // whose activity value is -1 is never parsed, checked or sent, and its local stays -1.
        var deviceType = -1
        var lifeHour = -1
        var dischargeTime = -1
        var pirRestartTime = -1
        var delayLightMinBrightness = -1
        try {
            // The device type gets no range check.
            if (deviceEditActivity.commandTime != -1) {
                deviceType = commandTimeEditText.text.toString().toInt()
            }
            if (deviceEditActivity.lifeHour != -1) {
                lifeHour = lifeHourEditText.text.toString().toInt()
                // An out-of-range value shows the allowed range and returns with the dialog still
                // open and the activity unchanged. For example, 9999 hours fails the 10000 to
                // 65500 check.
                if (!ByteUtils.isInRange(
                        lifeHour,
                        10000,
                        65500
                    )
                ) {
                    deviceEditActivity.showRangeError(
                        10000,
                        65500, deviceEditActivity.getString(
                            R.string.lifehour
                        )
                    )
                    return
                }
            }
            if (deviceEditActivity.dischargeTime != -1) {
                dischargeTime = dischargeTimeEditText.text.toString().toInt()
                if (!ByteUtils.isInRange(
                        dischargeTime,
                        5,
                        600
                    )
                ) {
                    deviceEditActivity.showRangeError(
                        5,
                        600, deviceEditActivity.getString(
                            R.string.dischargeTime
                        )
                    )
                    return
                }
            }
            if (deviceEditActivity.autoRunSensorTime != -1) {
                // When the no-auto box is checked, the text is ignored, this local stays -1, and 0
                // is committed further down.
                if (!noAutoCheckBox.isChecked) {
                    pirRestartTime = autoRunSensorTimeEditText.text.toString().toInt()
                    if (!ByteUtils.isInRange(
                            pirRestartTime,
                            0,
                            5000
                        )
                    ) {
                        deviceEditActivity.showRangeError(
                            0,
                            5000,
                            deviceEditActivity.getString(R.string.autorunsensortime)
                        )
                        return
                    }
                }
            }
            if (deviceEditActivity.daylightMinDim != -1) {
                delayLightMinBrightness = dayLightMinDimEditText.text.toString().toInt()
                if (!ByteUtils.isInRange(
                        delayLightMinBrightness,
                        0,
                        30
                    )
                ) {
                    deviceEditActivity.showRangeError(
                        0,
                        30, deviceEditActivity.getString(
                            R.string.delayLightMinBrightnesss
                        )
                    )
                    return
                }
            }
        } catch (ex: Exception) {
            // Any parse failure, such as toInt throwing on empty or non-numeric text, ends here
            // before any activity property has changed.
            deviceEditActivity.showToastByResOnUi(R.string.invalid_value)
            return
        }

        //collect the changed settings and the payload size they need
        var size = 0
        var tempUpdateLifeHourIsNeeded = false
        var tempUpdateDischargeTimeIsNeeded = false
        var tempUpdateAutoRunSensorTimeIsNeeded = false
        var tempUpdatePlugWarningValueIsNeeded = false
        var tempUpdatePhotoValueIsNeeded = false
        var tempUpdateSaveStateIsNeeded = false
        var tempUpdateDelayLightMinBrightnessIsNeeded = false
        var tempUpdateEmergencyStartIsNeeded = false
        var tempUpdateEmergencyLevelIsNeeded = false
        var tempUpdateDeviceTypeIsNeeded = false
        // Each block commits the parsed value to the field. When it differs from the activity's
        // value, the block sets the flag and adds the entry size: 5 bytes for uint16 settings, 4
        // for uint8 ones. For example, a new life hour plus a toggled save state gives size 5 + 4
        // = 9.
        if (deviceEditActivity.lifeHour != -1) {
            setLifeHour(lifeHour)
            if (this.lifeHour != deviceEditActivity.lifeHour) {
                tempUpdateLifeHourIsNeeded = true
                size += 5
            }
            // The activity is updated even when the value is unchanged, so afterwards it mirrors
            // the dialog.
            deviceEditActivity.lifeHour = this.lifeHour
        }
        if (deviceEditActivity.dischargeTime != -1) {
            setDischargeTime(dischargeTime)
            if (this.dischargeTime != deviceEditActivity.dischargeTime) {
                tempUpdateDischargeTimeIsNeeded = true
                size += 5
            }
            deviceEditActivity.dischargeTime = this.dischargeTime
        }
        if (deviceEditActivity.autoRunSensorTime != -1) {
            // A checked no-auto box commits 0, so a previously non-zero time counts as a change
            // and is sent.
            setSensorAutorunTime(
                if (this.noAutoCheckBox.isChecked) 0 else pirRestartTime
            )
            if (this.pirRestartTime != deviceEditActivity.autoRunSensorTime) {
                tempUpdateAutoRunSensorTimeIsNeeded =
                    true
                size += 5
            }
            deviceEditActivity.autoRunSensorTime = this.pirRestartTime
        }
        // Choice values were already placed in fields by the setters, so here they are only
        // compared and copied.
        if (deviceEditActivity.type1_10V != -1) {
            if (plugWarningValue != deviceEditActivity.type1_10V) {
                tempUpdatePlugWarningValueIsNeeded =
                    true
                size += 4
            }

            deviceEditActivity.type1_10V = plugWarningValue
        }
        if (deviceEditActivity.baudrate != -1) {
            if (photoValue != deviceEditActivity.baudrate) {
                tempUpdatePhotoValueIsNeeded = true
                size += 4
            }

            deviceEditActivity.baudrate = photoValue
        }
        if (deviceEditActivity.daylightMinDim != -1) {
            setDelayLightMinBrightness(delayLightMinBrightness)
            if (this.delayLightMinBrightness != deviceEditActivity.daylightMinDim) {
                tempUpdateDelayLightMinBrightnessIsNeeded = true
                size += 4
            }
            deviceEditActivity.daylightMinDim = this.delayLightMinBrightness
        }
        // Save state is compared without a -1 guard and is copied to the activity only when it
        // differs.
        if (saveState != deviceEditActivity.saveState) {
            tempUpdateSaveStateIsNeeded = true
            size += 4
            deviceEditActivity.saveState = saveState
        }
        if (deviceEditActivity.resetNum != -1) {
            if (emergencyStart != deviceEditActivity.resetNum) {
                tempUpdateEmergencyStartIsNeeded =
                    true
                size += 4
            }
            deviceEditActivity.resetNum = emergencyStart
        }
        if (deviceEditActivity.saveOffStatus != -1) {
            if (emergencyLevel != deviceEditActivity.saveOffStatus) {
                tempUpdateEmergencyLevelIsNeeded =
                    true
                size += 4
            }
            deviceEditActivity.saveOffStatus = emergencyLevel
        }
        // The committed device type is sent in its low byte only.
        if (deviceEditActivity.commandTime != -1) {
            setDeviceType(deviceType)
            if (this.deviceType != deviceEditActivity.commandTime) {
                tempUpdateDeviceTypeIsNeeded = true
                size += 4
            }
            deviceEditActivity.commandTime = this.deviceType
        }

        //send it all at once using 1 command
        if (size > 0) {
            // At most 3×5 + 7×4 = 43 bytes, so size fits the single length byte passed to
            // createSequenced.
            val payload = ByteArray(size)
            var pos = 0
            // Entries are written in a fixed order that differs from the flag order above, and pos
            // tracks the next free offset. In the 9-byte example, life hour fills offsets 0 to 4
            // and save state fills 5 to 8.
            if (tempUpdateLifeHourIsNeeded) {
                //update life hour uint16
                val bytes = ByteUtils.shortToBytes(
                    lifeHour
                )
                // A five-byte entry: two leading bytes, the 33 byte, then the two bytes from
                // shortToBytes in swapped order. This val shadows the parsed local it was built
                // from.
                val lifeHour = byteArrayOf(
                    0, 0,
                    33,
                    bytes[1], bytes[0]
                )
                arraycopy(
                    lifeHour, 0, payload, pos,
                    5
                )
                pos += 5
            }
            if (tempUpdateDischargeTimeIsNeeded) {
                //update discharge uint16
                val bytes = ByteUtils.shortToBytes(
                    dischargeTime
                )
                val payload2 = byteArrayOf(
                    4, 0,
                    33,
                    bytes[1], bytes[0]
                )
                arraycopy(
                    payload2, 0, payload, pos,
                    5
                )
                pos += 5
            }
            // This uses the field rather than the local, because the local stays -1 when the
            // no-auto box is checked while the field then holds 0.
            if (tempUpdateAutoRunSensorTimeIsNeeded) {
                //update autorun sensor time uint16
                val bytes = ByteUtils.shortToBytes(
                    this.pirRestartTime
                )
                val payload2 = byteArrayOf(
                    3, 0,
                    33,
                    bytes[1], bytes[0]
                )
                arraycopy(
                    payload2, 0, payload, pos,
                    5
                )
                pos += 5
            }
            // Four-byte entries follow the same pattern with the 32 byte. toByte keeps only the
            // value's low eight bits, so 300 would become 44.
            if (tempUpdateSaveStateIsNeeded) {
                //update save state uint8
                val data = byteArrayOf(
                    2, 0,
                    32,
                    saveState.toByte()
                )
                arraycopy(
                    data, 0, payload, pos,
                    4
                )
                pos += 4
            }
            if (tempUpdatePlugWarningValueIsNeeded) {
                //update plug warning uint8
                val data = byteArrayOf(
                    17,
                    0, 32, plugWarningValue.toByte()
                )
                arraycopy(
                    data, 0, payload, pos,
                    4
                )
                pos += 4
            }
            if (tempUpdatePhotoValueIsNeeded) {
                //update photo value uint8
                val data = byteArrayOf(
                    16,
                    0,
                    32,
                    photoValue.toByte()
                )
                arraycopy(data, 0, payload, pos, 4)
                pos += 4
            }
            if (tempUpdateDelayLightMinBrightnessIsNeeded) {
                //update delay light min uint8
                val data = byteArrayOf(
                    23,
                    0, 32, delayLightMinBrightness.toByte()
                )
                arraycopy(
                    data, 0, payload, pos,
                    4
                )
                pos += 4
            }
            if (tempUpdateEmergencyStartIsNeeded) {
                //update emergency start uint8
                val data = byteArrayOf(
                    34,
                    0,
                    32,
                    emergencyStart.toByte()
                )
                arraycopy(
                    data, 0, payload, pos,
                    4
                )
                pos += 4
            }
            if (tempUpdateEmergencyLevelIsNeeded) {
                //update emergency level uint8
                val data = byteArrayOf(
                    35,
                    0, 32, emergencyLevel.toByte()
                )
                arraycopy(
                    data, 0, payload, pos,
                    4
                )
                pos += 4
            }
            if (tempUpdateDeviceTypeIsNeeded) {
                //update device type uint8
                val data = byteArrayOf(
                    36,
                    0, 32, deviceType.toByte()
                )
                arraycopy(
                    data, 0, payload, pos,
                    4
                )
            }

            // sendCommand passes the connection to this lambda, which builds one sequenced packet
            // carrying the length byte and the whole payload.
            deviceEditActivity.sendCommand { connection ->
                CommandPacket.createSequenced(
                    connection,
                    deviceEditActivity.device.deviceAddress,
                    deviceEditActivity.device.endPoint,
                    byteArrayOf(0xFF.toByte(), 0xEE.toByte()),
                    2,
                    0,
                    1,
                    0,
                    0,
                    byteArrayOf(size.toByte()),
                    payload
                )
            }
        }

        // Reached both after sending and when nothing changed; in either case the activity already
        // holds the new values.
        dismissDialog()
    }

    override fun populateViews() {
        super.populateViews()
        // Emergency switches hide the reset-number row.
        if (deviceEditActivity.device.isEmergencySwitch) {
            resetNumLayout.setVisibility(View.GONE)
        }
    }

    fun setDeviceType(deviceType: Int) {
        this.deviceType = deviceType
    }

    fun setBaudRateIndex(baudRateIndex: Int) {
        this.photoValue = baudRateIndex
    }

    override fun setResetNum(resetNum: Int) {
        this.emergencyStart = resetNum
    }

    override fun setSaveOffState(saveOff: Int) {
        this.emergencyLevel = saveOff
    }

    override fun setSaveState(saveState: Int) {
        this.saveState = saveState
    }

    override fun setTypE1and10V(sensorMode: Int) {
        this.plugWarningValue = sensorMode
    }

    /**
     * onSave uses these protected setters to commit parsed text into the fields.
     */
    protected fun setSensorAutorunTime(autoRunSensorTime: Int) {
        this.pirRestartTime = autoRunSensorTime
    }

    protected fun setDelayLightMinBrightness(delayLightMinBrightness: Int) {
        this.delayLightMinBrightness = delayLightMinBrightness
    }

    protected fun setDischargeTime(dischargeTime: Int) {
        this.dischargeTime = dischargeTime
    }

    override fun setLifeHour(lifeHour: Int) {
        this.lifeHour = lifeHour
    }

    override fun getDialogTitle(): String {
        return deviceName
    }

    /**
     * The getters hand the dialog the pending field values, which match the activity's until a
     * setter or onSave changes them.
     */
    override fun getAutoRunSensorTime(): Int {
        return this.pirRestartTime
    }

    override fun getBaudRateIndex(): Int {
        return photoValue
    }

    override fun getBaudRateOptions(): Array<String> {
        return deviceModeNames
    }

    override fun getCommandTime(): Int {
        return deviceType
    }

    override fun getCurLifeHour(): Int {
        return curLifeHour
    }

    override fun getDayLightMinDim(): Int {
        return delayLightMinBrightness
    }

    override fun getDischargeTime(): Int {
        return dischargeTime
    }

    override fun getLifeHour(): Int {
        return lifeHour
    }

    override fun getResetNum(): Int {
        return this.emergencyStart
    }

    override fun getSaveOffState(): Int {
        return emergencyLevel
    }

    override fun getSaveState(): Int {
        return saveState
    }

    override fun getTypE1and10VIndex(): Int {
        return plugWarningValue
    }

    override fun getTypE1and10VOptions(): Array<String> {
        return senserModeNames
    }
}
