/*
 * Drives one light's brightness from a single seek bar, sending each level through the list
 * adapter to the device's gateway and saving the device at its list position. During a drag, sends
 * are throttled by threadCount ms, measured from timestamp, which every send path resets. Touch
 * start lowers the bar by 3 and touch stop raises it by 3, each clamped, and commit and touch
 * events store the level in the device. Dismissing the dialog saves the device and refreshes its
 * row.
 */
package com.branotro.ilightsinv2.activity

import android.app.Dialog
import android.widget.SeekBar
import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.dialog.LightControlPanel

class SingleLightControl(private val toggleHandler: DeviceToggleHandler) : LightControlPanel() {
    /**
     * Looked up once when the panel is built, by the device's gatewayDatabaseIndex, and reused for
     * every send while the dialog is open.
     */
    private val gatewayDevice: GatewayConnection? = getGateways(toggleHandler.clickListener.adapter.activity)!!.get(toggleHandler.clickListener.device.gatewayDatabaseIndex)
    /**
     * Minimum gap in milliseconds between throttled sends during a drag.
     */
    private val threadCount: Int = getCommandDelayMs(toggleHandler.clickListener.adapter.activity)
    private var defaultBrightness: Byte
    init {
        defaultBrightness = toggleHandler.clickListener.device.brightness
    }

    override fun getDefaultBrightness(): Byte {
        return defaultBrightness
    }

    /**
     * The device is saved at its row position before that row is refreshed; for a group,
     * deleteAreaInfo is also called with the group's databaseIndex.
     */
    override fun onDialogDismiss(dialog: Dialog) {
        super.onDialogDismiss(dialog)
        saveDeviceAt(toggleHandler.clickListener.adapter.activity, toggleHandler.clickListener.holder.adapterPosition)
        if (toggleHandler.clickListener.device.isGroup) {
            getGatewayManager(toggleHandler.clickListener.adapter.activity)!!
                    .deleteAreaInfo(toggleHandler.clickListener.device.databaseIndex,
                            netAreaInfo(toggleHandler.clickListener.adapter.activity, toggleHandler.clickListener.device))
        }
        toggleHandler.clickListener.adapter.refreshItem(toggleHandler.clickListener.holder.adapterPosition)
    }

    override fun onSeekCommitEnd(seekBar: SeekBar) {
        super.onSeekCommitEnd(seekBar)
        var brightness: Int = seekBar.progress
        // Level 0 is raised to 1, so the lowest bar position still sends a nonzero level;
        // onSeekProgressChanged applies the same rule.
        if (brightness == 0) brightness = 0x01
        timestamp = currentTime
        toggleHandler.clickListener.adapter.sendCommand(gatewayDevice, toggleHandler.clickListener.device, brightness.toByte(),
                getZeroBytes(toggleHandler.clickListener.adapter.activity), 0x00, 0x01, 0x00);
        updateLastSendTimeOf(toggleHandler.clickListener.adapter.activity)
        toggleHandler.clickListener.device.brightness = brightness.toByte()
        saveDeviceAt(toggleHandler.clickListener.adapter.activity, toggleHandler.clickListener.holder.adapterPosition)
    }

    override fun onSeekProgressChanged(seekBar: SeekBar, progress: Int, byUser: Boolean) {
        super.onSeekProgressChanged(seekBar, progress, byUser)
        val level = if (progress == 0) 0x01 else progress
        // Strictly greater: with threadCount 100 and timestamp 1000, a change at 1100 is dropped
        // and one at 1101 is sent; changes sent here are not stored in the device.
        if (currentTime - timestamp > threadCount) {
            timestamp = currentTime
            toggleHandler.clickListener.adapter.sendCommand(gatewayDevice, toggleHandler.clickListener.device, level.toByte(),
                    getZeroBytes(toggleHandler.clickListener.adapter.activity), 0x00, 0x01, 0x00);
            updateLastSendTimeOf(toggleHandler.clickListener.adapter.activity)
        }
    }

    override fun onSeekStop(seekBar: SeekBar) {
        super.onSeekStop(seekBar)
        // For example progress 253 becomes 256 and is then capped at 0xFE (254).
        seekBar.progress = seekBar.progress + 3
        if (seekBar.progress > 0xFE) seekBar.progress = 0xFE
        timestamp = currentTime
        toggleHandler.clickListener.adapter.sendCommand(gatewayDevice, toggleHandler.clickListener.device, seekBar.progress.toByte(),
                getZeroBytes(toggleHandler.clickListener.adapter.activity), 0x00, 0x01, 0x00);
        updateLastSendTimeOf(toggleHandler.clickListener.adapter.activity)
        toggleHandler.clickListener.device.brightness = seekBar.progress.toByte()
        saveDeviceAt(toggleHandler.clickListener.adapter.activity, toggleHandler.clickListener.holder.adapterPosition)
    }

    override fun onSeekStart(seekBar: SeekBar) {
        super.onSeekStart(seekBar)
        seekBar.progress = seekBar.progress - 3
        // For example progress 2 minus 3 leaves the bar at or below 0, so it is set to 1.
        if (seekBar.progress <= 0) seekBar.progress = 0x01
        timestamp = currentTime
        toggleHandler.clickListener.adapter.sendCommand(gatewayDevice, toggleHandler.clickListener.device, seekBar.progress.toByte(),
                getZeroBytes(toggleHandler.clickListener.adapter.activity), 0x00, 0x01, 0x00);
        updateLastSendTimeOf(toggleHandler.clickListener.adapter.activity)
        toggleHandler.clickListener.device.brightness = seekBar.progress.toByte()
        saveDeviceAt(toggleHandler.clickListener.adapter.activity, toggleHandler.clickListener.holder.adapterPosition)
    }

}
