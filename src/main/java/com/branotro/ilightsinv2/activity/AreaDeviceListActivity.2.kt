package com.branotro.ilightsinv2.activity

import android.app.Dialog
import android.view.View
import android.widget.SeekBar
import com.branotro.ilightsinv2.base.BaseActivity
import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.device.Device
import com.branotro.ilightsinv2.dialog.LightControlPanel
import com.branotro.ilightsinv2.dialog.NeverShowTipsBase
import com.branotro.ilightsinv2.util.ByteUtils

class AreaDeviceListActivity : BaseActivity() {

    inner class DeviceAdapter {

        inner class SettingClickListener(private val holder: DeviceViewHolder, private val device: Device) :
            View.OnClickListener {
            override fun onClick(v: View?) {
                // A disabled switch means the row cannot take commands, so a tap on settings does
                // nothing.
                if (!holder.getDeviceSwitch().isEnabled) {
                    return
                }
                if (!prefHelper.isGroupMode()) {
                    // Outside group mode only a tip dialog is shown. The first argument is true
                    // once the tip has been shown 3 or more times.
                    showTipsDialog(prefHelper.getTipCount() >= 3, DeviceToggleHandler())
                } else {
                    // The three-way check comes before the two-way check, so a device matching
                    // both gets the three-channel dialog.
                    if (device.isThreeWayLight()) {
                        showThreeWaySwitchDialog(true, device.getDisplayName(this@AreaDeviceListActivity), ThreeChannelControl())
                    } else if (device.isTwoWayLight()) {
                        showThreeWaySwitchDialog(false, device.getDisplayName(this@AreaDeviceListActivity), TwoChannelControl())
                    } else {
                        // Plain lights get a brightness-only dialog.
                        showColorAdjustDialogOptions(device.getDisplayName(this@AreaDeviceListActivity), true, false, false, BrightnessSeekListener())
                    }
                }
            }

            inner class BrightnessSeekListener : LightControlPanel() {
                /**
                 * The brightness is captured once when the listener is built, so the dialog opens
                 * at the value the device had then.
                 */
                private var brightness: Byte = device.getBrightness()
                private val threshold: Int = commandDelayMs
                /**
                 * This cast fails with an exception if no gateway is stored under this device's
                 * gateway index.
                 */
                private val gateway: GatewayConnection =
                    gateways.get(device.getGatewayDatabaseIndex()) as GatewayConnection

                override fun getDefaultBrightness(): Byte {
                    return this.brightness
                }

                override fun onDialogDismiss(dialog: Dialog) {
                    super.onDialogDismiss(dialog)
                    // The row is refreshed before the group's area info is deleted, and the holder
                    // is refreshed after it, so the final view reflects the deletion.
                    refreshRow(holder.getItemView())
                    if (device.isGroup()) {
                        gatewayManager.deleteAreaInfo(device.getDatabaseIndex(), getGroupIndex(device))
                    }
                    refreshHolder(holder.getItemView())
                }

                override fun onSeekCommitEnd(seekBar: SeekBar) {
                    super.onSeekCommitEnd(seekBar)
                    val progress = seekBar.progress

                    //避免progress为0,0交TM给灯泡,灯灭了灯泡就断电了
                    val newProgress = if (progress == 0) 1
                    else progress
                    // The timestamp is reset before sending, so the next progress callback inside
                    // the delay window is suppressed instead of racing this final command.
                    this.setTimestamp(this.currentTime)
                    sendDeviceCommand(gateway, device, newProgress.toByte(),
                        zeroBytes, 0.toByte(), 1.toByte(), 0.toByte()
                    )
                    updateLastSendTimeOf()
                    device.setBrightness(newProgress.toByte())
                    refreshRow(holder.getItemView())
                }

                override fun onSeekProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    super.onSeekProgressChanged(seekBar, progress, fromUser)
                    //避免progress为0,0交TM给灯泡,灯灭了灯泡就断电了
                    val newProgress = if (progress == 0) 1 else progress
                    // Throttles live updates to at most one command per commandDelayMs while
                    // dragging. Values in between are dropped, so the commit and stop handlers
                    // always send the final value unthrottled.
                    if (this.currentTime - this.getTimestamp() > this.threshold) {
                        this.setTimestamp(this.currentTime)
                        sendDeviceCommand(this.gateway, device, newProgress.toByte(), zeroBytes, 0.toByte(), 1.toByte(), 0.toByte())
                        updateLastSendTimeOf()
                    }
                }

                override fun onSeekStop(seekBar: SeekBar) {
                    super.onSeekStop(seekBar)
                    // Releasing raises the slider by 3 and caps it at 254. Together with the -3 at
                    // start, a drag that does not move ends where it began, except near the 1 and
                    // 254 bounds.
                    seekBar.progress = seekBar.progress + 3
                    if (seekBar.progress > 254) seekBar.progress = 254
                    this.setTimestamp(this.currentTime)
                    // This check keeps progress at 254 or below, so toByte never wraps into the
                    // sign bit beyond 0xFE. Values 128..254 become negative bytes with the same
                    // bit pattern.
                    sendDeviceCommand(this.gateway, device, seekBar.progress.toByte(), zeroBytes, 0.toByte(), 1.toByte(), 0.toByte())
                    updateLastSendTimeOf()
                    device.setBrightness(seekBar.progress.toByte())
                    refreshRow(holder.getItemView())
                }

                override fun onSeekStart(seekBar: SeekBar) {
                    super.onSeekStart(seekBar)
                    // Starting a drag lowers the slider by 3 and floors it at 1, never 0, so a
                    // brightness of 0 is never sent and the lamp is not cut off. For example,
                    // progress 2 becomes -1, then 1.
                    seekBar.progress = seekBar.progress - 3
                    if (seekBar.progress <= 0) seekBar.progress = 1
                    this.setTimestamp(this.currentTime)
                    sendDeviceCommand(this.gateway, device, seekBar.progress.toByte(), zeroBytes, 0.toByte(), 1.toByte(), 0.toByte())
                    updateLastSendTimeOf()
                    device.setBrightness(seekBar.progress.toByte())
                    refreshRow(holder.getItemView())
                }
            }
        }

        inner class ColorTempClickListener(
            private val holder: DeviceViewHolder,
            private val device: Device,
            private val presetIndex: Int
        ) {

            inner class ColorTempConfirmCallback : NeverShowTipsBase() {
                override fun onClose() {
                    super.onClose()
                    // Each close counts one more showing. The click handler compares this count
                    // with 3.
                    val tipCount = prefHelper.getTipCount() + 1
                    prefHelper.setTipCount(tipCount)
                    prefHelper.setNeverShowTips(getNeverShowTipsCheckBox().isChecked)
                    showColorTempDialog(device.getDisplayName(this@AreaDeviceListActivity), ColorTempSeekListener())
                }

                inner class ColorTempSeekListener : LightControlPanel() {
                    private val threshold: Int = commandDelayMs
                    private var brightness: Byte = device.getBrightness()
                    private var colorTemperature: ByteArray? =
                        byteArrayOf(device.getColorTemperature()[0], device.getColorTemperature()[1])
                    private val gateway: GatewayConnection =
                        gateways.get(device.getGatewayDatabaseIndex()) as GatewayConnection

                    override fun getDefaultBrightness(): Byte {
                        return this.brightness
                    }

                    override fun onSeekStop(seekBar: SeekBar) {
                        super.onSeekStop(seekBar)
                        seekBar.progress = seekBar.progress + 3
                        if (seekBar.progress > 254) seekBar.progress = 254
                        this.setTimestamp(this.currentTime)
                        sendDeviceCommand(this.gateway, device, seekBar.progress.toByte(), zeroBytes, 0.toByte(), 1.toByte(), 0.toByte())
                        updateLastSendTimeOf()
                        device.setBrightness(seekBar.progress.toByte())
                        refreshRow(holder.getItemView())
                    }

                    override fun onSeekCommitEnd(seekBar: SeekBar) {
                        super.onSeekCommitEnd(seekBar)
                        val progress = seekBar.progress

                        //避免progress为0,0交TM给灯泡,灯灭了灯泡就断电了
                        val newProgress = if (progress == 0) 1
                        else progress
                        this.setTimestamp(this.currentTime)
                        sendDeviceCommand(gateway, device, newProgress.toByte(),
                            zeroBytes, 0.toByte(), 1.toByte(), 0.toByte()
                        )
                        updateLastSendTimeOf()
                        device.setBrightness(newProgress.toByte())
                        refreshRow(holder.getItemView())
                    }

                    override fun getColorTempBytes(): ByteArray? {
                        return this.colorTemperature
                    }

                    override fun onUpdate() {
                        super.onUpdate()
                        // A presetIndex outside 0..6 applies no preset but still updates the text.
                        when (presetIndex) {
                            0 -> this.applyPresetA()
                            1 -> this.applyPresetB()
                            2 -> this.applyPresetC()
                            3 -> this.applyPresetD()
                            4 -> this.applyPresetE()
                            5 -> this.applyPresetF()
                            6 -> this.applyPresetG()
                        }
                        this.updateColorTempText(presetIndex)
                    }

                    override fun onSeekProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                        super.onSeekProgressChanged(seekBar, progress, fromUser)
                        //避免progress为0,0交TM给灯泡,灯灭了灯泡就断电了
                        val newProgress = if (progress == 0) 1 else progress
                        if (this.currentTime - this.getTimestamp() > this.threshold) {
                            this.setTimestamp(this.currentTime)
                            sendDeviceCommand(this.gateway, device, newProgress.toByte(), zeroBytes, 0.toByte(), 1.toByte(), 0.toByte())
                            updateLastSendTimeOf()
                        }
                    }

                    override fun onColorTempSeekCommitEnd(seekBar: SeekBar) {
                        super.onColorTempSeekCommitEnd(seekBar)
                        val progress = seekBar.progress
                        this.setTimestamp(this.currentTime)
                        //进度映射为153~370的色温值
                        val colorTempInt = 370 - ((progress * (1.0f / seekBar.max) * 217.0f).toInt() + 153) + 153
                        // The value is byte-swapped only for the command. The stored copy at the
                        // next setColorTemperature keeps the unswapped order, so the two must not
                        // be mixed.
                        sendDeviceCommand(this.gateway, device,
                            ByteUtils.switchBytePosition(ByteUtils.intToByteArray(colorTempInt)),
                            zeroBytes, 0.toByte(), 1.toByte(), 0.toByte()
                        )
                        updateLastSendTimeOf()
                        // The stored value is set only on commit. Throttled live sends leave the
                        // device's stored temperature unchanged until release.
                        device.setColorTemperature(ByteUtils.intToByteArray(colorTempInt))
                        refreshRow(holder.getItemView())
                    }

                    override fun onSeekStart(seekBar: SeekBar) {
                        super.onSeekStart(seekBar)
                        seekBar.progress = seekBar.progress - 3
                        if (seekBar.progress <= 0) seekBar.progress = 1
                        this.setTimestamp(this.currentTime)
                        sendDeviceCommand(this.gateway, device, seekBar.progress.toByte(), zeroBytes, 0.toByte(), 1.toByte(), 0.toByte())
                        updateLastSendTimeOf()
                        device.setBrightness(seekBar.progress.toByte())
                        refreshRow(holder.getItemView())
                    }

                    override fun onColorTempProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                        super.onColorTempProgressChanged(seekBar, progress, fromUser)
                        if (this.currentTime - this.getTimestamp() > this.threshold) {
                            this.setTimestamp(this.currentTime)
                            //进度映射为153~370的色温值
                            val colorTempInt = 370 - ((progress * (1.0f / seekBar.max) * 217.0f).toInt() + 153) + 153
                            sendDeviceCommand(this.gateway, device,
                                ByteUtils.switchBytePosition(ByteUtils.intToByteArray(colorTempInt)),
                                zeroBytes, 0.toByte(), 1.toByte(), 0.toByte()
                            )
                            updateLastSendTimeOf()
                        }
                    }

                    override fun onColorTempProgressDisplay(seekBar: SeekBar, progress: Int) {
                        super.onColorTempProgressDisplay(seekBar, progress)
                        // This display value plus 153 must match the value sent. With max 100 and
                        // progress 50, this gives 108, shown as 261, but the value sent is 262
                        // because truncation happens at a different step.
                        val colorTemp = (217.0f - 217.0f / seekBar.max * progress).toInt()
                        getColorTempText().text = ByteUtils.formatColorTemp(colorTemp + 153, presetIndex)
                    }

                    override fun onDialogDismiss(dialog: Dialog) {
                        super.onDialogDismiss(dialog)
                        if (device.isGroup()) {
                            gatewayManager.deleteAreaInfo(device.getDatabaseIndex(), getGroupIndex(device))
                        }
                        refreshHolder(holder.getItemView())
                    }
                }
            }
        }
    }
}
