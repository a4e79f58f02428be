/*
 * Handles the three-switch dialog for a device. Each user toggle writes one slot of the device's
 * onoffState, then sends a packet carrying all three slots, so one packet holds the full set. The
 * state getters return copies taken when the callback is built, and these handlers do not update
 * them. On save, group devices pass their area info to deleteAreaInfo, then the row is redrawn and
 * the device stored.
 */
package com.branotro.ilightsinv2.activity

import android.app.Dialog
import com.branotro.ilightsinv2.command.CommandPacket
import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.dialog.ThreeSwitchDialog

class ChannelDialogCallback(private val listener: DeviceSwitchClickListener) : ThreeSwitchDialog() {

    private var onoff1 = listener.device.onoffState[0]

    private var onoff2 = listener.device.onoffState[1]

    private var onoff3 = listener.device.onoffState[2]

    override val state1: Byte
        get() = onoff1
    override val state2: Byte
        get() = onoff2
    override val state3: Byte
        get() = onoff3

    /**
     * With a null gateway the ?. call sends nothing, but the state is still written and
     * updateLastSendTimeOf still runs.
     */
    private val gatewayDevice = getGateways(listener.adapter.activity)[listener.device.gatewayDatabaseIndex] as GatewayConnection?

    override fun onSwitchesChanged(checked: Boolean, fromUser: Boolean) {
        // Programmatic changes (fromUser false) neither write nor send.
        if (fromUser) {
            listener.device.onoffState[0] = if (checked) 1 else 0
            // Nine-byte payload: 7, the three on/off slots, then five zeros. Turning the first
            // switch off from [1,1,0] sends 7,0,1,0,0,0,0,0,0.
            gatewayDevice?.sendPacket(CommandPacket.createSimple(gatewayDevice, listener.device.deviceAddress,
                    listener.device.endPoint, byteArrayOf(7.toByte(), listener.device.onoffState[0], listener.device.onoffState[1],
                    listener.device.onoffState[2], 0, 0, 0, 0, 0)).setIsNoDataReturn(true), false)
            updateLastSendTimeOf(listener.adapter.activity)
        }
    }

    override fun onSwitchSaved(checked: Boolean, fromUser: Boolean) {
        if (fromUser) {
            // onSwitchSaved drives the second slot and onSwitchDismissed the third, each resending
            // all three slots.
            listener.device.onoffState[1] = if (checked) 1 else 0
            gatewayDevice?.sendPacket(CommandPacket.createSimple(gatewayDevice, listener.device.deviceAddress,
                    listener.device.endPoint, byteArrayOf(7.toByte(), listener.device.onoffState[0], listener.device.onoffState[1],
                    listener.device.onoffState[2], 0, 0, 0, 0, 0)).setIsNoDataReturn(true), false)
            updateLastSendTimeOf(listener.adapter.activity)
        }
    }

    override fun onSwitchDismissed(checked: Boolean, fromUser: Boolean) {
        if (fromUser) {
            listener.device.onoffState[2] = if (checked) 1 else 0
            gatewayDevice?.sendPacket(CommandPacket.createSimple(gatewayDevice, listener.device.deviceAddress,
                    listener.device.endPoint, byteArrayOf(7.toByte(), listener.device.onoffState[0], listener.device.onoffState[1],
                    listener.device.onoffState[2], 0, 0, 0, 0, 0)).setIsNoDataReturn(true), false)
            updateLastSendTimeOf(listener.adapter.activity)
        }
    }

    override fun saveSwitchStates(dialog: Dialog) {
        super.saveSwitchStates(dialog)
        if (listener.device.isGroup) {
            getGatewayManager(listener.adapter.activity).deleteAreaInfo(listener.device.databaseIndex, netAreaInfo(listener.adapter.activity, listener.device))
        }
        listener.adapter.notifyItemChanged(listener.holder.adapterPosition)
        saveDeviceAt(listener.adapter.activity, listener.holder.adapterPosition)
    }
}
