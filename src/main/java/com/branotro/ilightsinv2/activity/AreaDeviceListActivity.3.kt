package com.branotro.ilightsinv2.activity

import android.app.Dialog
import android.view.View
import android.widget.SeekBar
import com.branotro.ilightsinv2.base.BaseActivity
import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.device.Device
import com.branotro.ilightsinv2.dialog.LightControlPanel
import com.branotro.ilightsinv2.message.DeviceHeader
import com.branotro.ilightsinv2.packet2.EndpointPacket
import com.branotro.ilightsinv2.util.ByteUtils

class AreaDeviceListActivity : BaseActivity() {

    inner class DeviceAdapter : BaseDeviceHolderAdapter() {

        inner class DeviceClickListener3(
            private val viewHolder: DeviceViewHolder,
            private val device: Device,
            private val temperatureQualityLevel: Int
        ) : View.OnClickListener {

            // This class controls the color and temperature to adjust the corresponding values.
            override fun onClick(view : View) {
                // The dialog opens only when the holder check passes; until the preference check
                // succeeds, a tips dialog is shown in its place.
                if (viewHolder.G().a()) {
                    if (!prefHelper.j()) {
                        showTipsDialog(prefHelper.b() >= 3, ColorTempConfirmCallback(this))
                    } else {
                        val title : String = device.getDisplayName(this@AreaDeviceListActivity)
                        showColorAdjustDialog(title, BrightnessTempSeekBarHandler())
                    }
                }
            }

            inner class BrightnessTempSeekBarHandler : LightControlPanel() {
                private var startTime = commandDelayMs
                private var brightness = device.brightness
                /**
                 * Copies the two bytes so the panel's value does not change when
                 * device.colorTemperature is reassigned.
                 */
                private var colorTemp = byteArrayOf(device.colorTemperature[0], device.colorTemperature[1])
                /**
                 * Throws ClassCastException if the gateway at this index is not a
                 * GatewayConnection.
                 */
                private var gatewayDevice = gateways[device.gatewayDatabaseIndex] as GatewayConnection

                override fun getDefaultBrightness(): Byte {
                    return brightness
                }
                override fun onSeekStart(seekBar : SeekBar) {
                    super.onSeekStart(seekBar)
                    // Steps brightness down by 3 and clamps at 1, keeping the sent value in 1..254
                    // just like the other handlers.
                    seekBar.progress = seekBar.progress - 3
                    if (seekBar.progress <= 0) {
                        seekBar.progress = 1
                    }
                    setTimestamp(currentTime)
                    sendDeviceCommand(gatewayDevice, device, seekBar.progress.toByte(), zeroBytes, 0, 1, 0)
                    onCommandSent()
                    device.brightness = seekBar.progress.toByte()
                    saveDeviceState(viewHolder.f())
                }
                override fun onSeekStop(seekBar : SeekBar) {
                    super.onSeekStop(seekBar)
                    seekBar.progress = seekBar.progress + 3
                    // Upper clamp at 254 keeps the value within one byte and below 255.
                    if (seekBar.progress > 254) {
                        seekBar.progress = 254
                    }
                    setTimestamp(currentTime)
                    sendDeviceCommand(gatewayDevice, device, seekBar.progress.toByte(), zeroBytes, 0, 1, 0)
                    onCommandSent()
                    device.brightness = seekBar.progress.toByte()
                    saveDeviceState(viewHolder.f())
                }
                override fun onSeekCommitEnd(seekBar : SeekBar) {
                    super.onSeekCommitEnd(seekBar)
                    var progress : Int = seekBar.progress
                    if (progress == 0) {
                        progress = 1
                    }
                    setTimestamp(currentTime)
                    sendDeviceCommand(gatewayDevice, device, progress.toByte(), zeroBytes, 0, 1, 0)
                    onCommandSent()
                    device.brightness = progress.toByte()
                    saveDeviceState(viewHolder.f())
                }
                override fun getColorTempBytes() : ByteArray {
                    return colorTemp
                }
                override fun onUpdate() {
                    super.onUpdate()
                    // Values outside 0..6 apply no preset, but the text is still updated with that
                    // level.
                    when (temperatureQualityLevel) {
                        0 -> applyPresetA()
                        1 -> applyPresetB()
                        2 -> applyPresetC()
                        3 -> applyPresetD()
                        4 -> applyPresetE()
                        5 -> applyPresetF()
                        6 -> applyPresetG()
                    }
                    updateColorTempText(temperatureQualityLevel)
                }
                override fun onSeekProgressChanged(seekBar : SeekBar, progress : Int, fromUser : Boolean) {
                    super.onSeekProgressChanged(seekBar, progress, fromUser)
                    // Brightness 0 is never sent; it is raised to 1, so the slider dims but does
                    // not switch the light off.
                    var commandBrightness : Byte = progress.toByte()
                    if (progress == 0) {
                        commandBrightness = 1
                    }
                    // Sends only when more than startTime has passed since the last send, so
                    // dragging does not flood the gateway; the final value is still sent by the
                    // seek-end handlers, which skip this check.
                    if (currentTime - getTimestamp() > startTime) {
                        setTimestamp(currentTime)
                        sendDeviceCommand(gatewayDevice, device, commandBrightness, zeroBytes, 0, 1, 0)
                        onCommandSent()
                    }
                }
                override fun onColorSeekEnd(seekBar : SeekBar) {
                    super.onColorSeekEnd(seekBar)
                    val naturalProgress : Int = seekBar.progress
                    setTimestamp(currentTime)
                    val conversionFactor = 1.0f / seekBar.max.toFloat()
                    // Maps progress linearly onto 153..370: with max 100 and progress 50, 217 *
                    // 0.5 = 108.5 truncates to 108, giving 261.
                    val colorTemperatureScale = 217.0f * (conversionFactor * naturalProgress)
                    val temperatureValue : Int = colorTemperatureScale.toInt() + 153
                    // The scale is inverted around its endpoints, so 261 becomes 370 - 261 + 153 =
                    // 262; progress 0 sends 370 and full progress sends 153.
                    val invertedProgress = 370 - temperatureValue
                    val colorTempAdjusted : Int = invertedProgress + 153
                    // The value sent is byte-reversed, while the copy kept on the device below
                    // uses the unreversed order, so the two arrays differ for any value whose
                    // bytes differ.
                    val correctColorTemp = ByteUtils.reverseBytes2(ByteUtils.shortToBytes(colorTempAdjusted))
                    sendDeviceCommand(gatewayDevice, device, correctColorTemp, zeroBytes, 0, 1, 0)
                    onCommandSent()
                    device.colorTemperature = ByteUtils.shortToBytes(colorTempAdjusted)
                    saveDeviceState(viewHolder.f())
                }
                override fun onSeekProgressSet(seekBar : SeekBar, progress : Int, fromUser : Boolean) {
                    super.onSeekProgressSet(seekBar, progress, fromUser)
                    // Colour temperature while dragging is throttled by the same timestamp as
                    // brightness, so a recent brightness send also delays the next colour send.
                    if (currentTime - getTimestamp() > startTime) {
                        setTimestamp(currentTime)
                        val naturalProgress : Int = progress
                        val conversionFactor = 1.0f / seekBar.max.toFloat()
                        val colorTemperatureScale = 217.0f * (conversionFactor * naturalProgress)
                        val temperatureValue : Int = colorTemperatureScale.toInt() + 153
                        val invertedProgress = 370 - temperatureValue
                        val colorTempAdjusted : Int = invertedProgress + 153
                        val correctColorTemp = ByteUtils.reverseBytes2(ByteUtils.shortToBytes(colorTempAdjusted))
                        sendDeviceCommand(gatewayDevice, device, correctColorTemp, zeroBytes, 0, 1, 0)
                        onCommandSent()
                    }
                }
                override fun onSeekProgress(seekBar : SeekBar, progress : Int) {
                    super.onSeekProgress(seekBar, progress)
                    // Same inversion as the send path but computed directly: progress 0 shows 217
                    // + 153 = 370 and full progress shows 153, so the label matches the value
                    // later sent.
                    val colorTempOffset : Int = (217.0f - 217.0f / seekBar.max * progress).toInt()
                    getColorTempText().text = ByteUtils.toColorTemp(colorTempOffset + 153, temperatureQualityLevel)
                }
                override fun onDialogDismiss(dialog : Dialog) {
                    super.onDialogDismiss(dialog)
                    // For groups the stored area info is deleted when the dialog closes, before
                    // listeners are notified.
                    if (device.isGroup) {
                        mManager.deleteAreaInfo(device.databaseIndex, resolveAreaIndex(device))
                    }
                    notifyColorTempChanged(viewHolder.f())
                }
            }
        }
    }

    class OnoffStateUpdater(private val event: DeviceHeader) : Function1<Device, Unit> {

        override fun invoke(device: Device) {
            // Only device type 14 tracks per-channel on/off state; other types are left unchanged.
            if (device.deviceType == 14) {
                // Types 1..3 pick a channel slot directly; any other type writes slot 0, so
                // onoffState needs at least 4 entries.
                if (event.type < 1 || event.type > 3) {
                    device.onoffState[0] = event.flags
                } else {
                    device.onoffState[event.type.toInt()] = event.flags
                }
                // The device is active when any of slots 0..2 is non-zero; slot 3 is not checked.
                device.isActive = if (device.onoffState[0].toInt() == 0 && device.onoffState[1].toInt() == 0 && device.onoffState[2].toInt() == 0) {
                    0
                } else {
                    1
                }
            }
        }

    }

    class MicrowaveDistanceUpdater(private val packet: EndpointPacket) : Function1<Device, Unit> {

        override fun invoke(device: Device) {
            device.microwaveSensorSencingDistance = packet.parse()
        }

    }

}
