/*
 * Sends a one-byte command to a device from a three-button dialog. Each button writes its own code
 * into onoffState[0] (confirm 1, negative 2, positive 3) and sends that code as the first of nine
 * payload bytes, the rest zero. Only the first slot changes. When the dialog closes, group devices
 * pass their area info to deleteAreaInfo, the row is redrawn and the device is saved.
 */
package com.branotro.ilightsinv2.activity

import android.app.Dialog
import com.branotro.ilightsinv2.command.CommandPacket
import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.dialog.DialogCallback

class GatewayOnOffDialogCallback(private val listener: DeviceNameClickListener) : DialogCallback() {

    /**
     * With a null entry the ?. sends are skipped, yet onoffState[0] and the last-send time are
     * still updated.
     */
    private val gatewayDevice = getGateways(listener.adapter.activity)[listener.device.gatewayDatabaseIndex] as GatewayConnection?

    override fun onPositive() {
        listener.device.onoffState[0] = 3
        gatewayDevice?.sendPacket(CommandPacket.createSimple(gatewayDevice, listener.device.deviceAddress,
                listener.device.endPoint, byteArrayOf(listener.device.onoffState[0], 0, 0, 0, 0, 0, 0, 0, 0))
                .setIsNoDataReturn(true), false)
        updateLastSendTimeOf(listener.adapter.activity)
    }

    override fun onNegative() {
        listener.device.onoffState[0] = 2
        gatewayDevice?.sendPacket(CommandPacket.createSimple(gatewayDevice, listener.device.deviceAddress,
                listener.device.endPoint, byteArrayOf(listener.device.onoffState[0], 0, 0, 0, 0, 0, 0, 0, 0))
                .setIsNoDataReturn(true), false)
        updateLastSendTimeOf(listener.adapter.activity)
    }

    override fun onConfirm() {
        listener.device.onoffState[0] = 1
        gatewayDevice?.sendPacket(CommandPacket.createSimple(gatewayDevice, listener.device.deviceAddress,
                listener.device.endPoint, byteArrayOf(listener.device.onoffState[0], 0, 0, 0, 0, 0, 0, 0, 0))
                .setIsNoDataReturn(true), false)
        updateLastSendTimeOf(listener.adapter.activity)
    }

    override fun onDialogClosed(dialog: Dialog) {
        super.onDialogClosed(dialog)
        if (listener.device.isGroup) {
            getGatewayManager(listener.adapter.activity).deleteAreaInfo(listener.device.databaseIndex, netAreaInfo(listener.adapter.activity, listener.device))
        }
        listener.adapter.notifyItemChanged(listener.holder.adapterPosition)
        saveDeviceAt(listener.adapter.activity, listener.holder.adapterPosition)
    }

}
