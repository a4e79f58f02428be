/*
 * Builds light commands for one device and sends them through that device's gateway connection.
 * Every public sender funnels into send, which marks the packet as expecting no reply and does
 * nothing when the gateway is null. The cluster senders go through sendCluster, which lays out the
 * cluster id, the command, the flags and a length-prefixed payload. sendDeviceCommand and
 * sendBrightness only forward to the matching sendCommand overload, so callers can pick a sender
 * by name.
 */
package com.branotro.ilightsinv2.activity

import androidx.recyclerview.widget.RecyclerView
import com.branotro.ilightsinv2.command.CommandPacket
import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.device.Device

/**
 * Rows of devices that take light commands. Every command goes once, with no answer awaited
 * (the gateway reports the new state), to the device's address and end point.
 */
abstract class BaseDeviceHolderAdapter : RecyclerView.Adapter<AreaDeviceListActivity.DeviceViewHolder>() {

    /**
     * A null gateway means nothing is built or sent; the packet lambda runs only with a live
     * connection.
     */
    private fun send(gateway: GatewayConnection?, packet: (GatewayConnection) -> CommandPacket) {
        gateway?.sendPacket(packet(gateway).setIsNoDataReturn(true), false)
    }

    /** ZCL command on a cluster: command, flags 01 00 a0..a2 (as AreaApplyClickListener), length, data. */
    private fun sendCluster(gateway: GatewayConnection?, device: Device, cluster: Int, command: Int, flags: ByteArray, data: ByteArray) =
        send(gateway) {
            // The cluster id is written high byte first: 0x0300 gives 03 00, and 0x0008 gives 00
            // 08. The length byte is the payload size. It is 3 for a level plus two time bytes, 4
            // for a colour temperature plus time, and 6 for move to colour.
            CommandPacket.createSequenced(it, device.deviceAddress, device.endPoint, byteArrayOf((cluster shr 8).toByte(), cluster.toByte()),
                command.toByte(), 1, flags[0], flags[1], flags[2], byteArrayOf(data.size.toByte()), data)
        }

    /** On/off cluster 0x0006: on (1) or off (0). */
    fun sendCommand(gateway: GatewayConnection?, device: Device, on: Boolean) = send(gateway) {
        CommandPacket.createCommand(it, device.deviceAddress, device.endPoint, byteArrayOf(0, 6), (if (on) 1 else 0).toByte(),
            1, 0, 1, 0, 0, ByteArray(0))
    }

    /** Reads the on/off attribute (0x0006, read attributes, attribute 0); the gateway answers with the state. */
    fun readState(gateway: GatewayConnection?, device: Device) = send(gateway) {
        CommandPacket.createCommand(it, device.deviceAddress, device.endPoint, byteArrayOf(0, 6), 0, 0, 1, 0, 0, 2, byteArrayOf(0, 0))
    }

    /** Level cluster 0x0008, move to level: level 1..254, transition time LE. */
    fun sendCommand(gateway: GatewayConnection?, device: Device, level: Byte, time: ByteArray, a0: Byte, a1: Byte, a2: Byte) =
        sendCluster(gateway, device, 0x0008, 0x00, byteArrayOf(a0, a1, a2), byteArrayOf(level, time[0], time[1]))

    /** Colour cluster 0x0300, move to colour temperature: mired LE (153..370), transition time LE. */
    fun sendCommand(gateway: GatewayConnection?, device: Device, colorTemp: ByteArray, time: ByteArray, a0: Byte, a1: Byte, a2: Byte) =
        sendCluster(gateway, device, 0x0300, 0x0A, byteArrayOf(a0, a1, a2), byteArrayOf(colorTemp[0], colorTemp[1], time[0], time[1]))

    /** Colour cluster 0x0300, move to colour: x LE, y LE, no transition time; the level is kept. */
    fun sendCommand(gateway: GatewayConnection?, device: Device, level: Byte, x: ByteArray, y: ByteArray) =
        sendCluster(gateway, device, 0x0300, 0x07, byteArrayOf(0, 1, 0), byteArrayOf(x[0], x[1], y[0], y[1], 0, 0))

    /** Levels of a two- or three-channel light, private command [8, ch1, ch2, ch3] (0 leaves a channel). */
    fun sendCommand(gateway: GatewayConnection?, device: Device, first: Byte, second: Byte, third: Byte) = send(gateway) {
        // The payload is always nine bytes: the leading 8, the three channel levels, then five
        // zeros.
        CommandPacket.createSimple(it, device.deviceAddress, device.endPoint, byteArrayOf(8, first, second, third, 0, 0, 0, 0, 0))
    }

    /**
     * Forwards unchanged to the level overload of sendCommand.
     */
    fun sendDeviceCommand(gateway: GatewayConnection?, device: Device, level: Byte, time: ByteArray, a0: Byte, a1: Byte, a2: Byte) =
        sendCommand(gateway, device, level, time, a0, a1, a2)

    fun sendDeviceCommand(gateway: GatewayConnection?, device: Device, colorTemp: ByteArray, time: ByteArray, a0: Byte, a1: Byte, a2: Byte) =
        sendCommand(gateway, device, colorTemp, time, a0, a1, a2)

    /**
     * Forwards unchanged to the three-channel overload of sendCommand.
     */
    fun sendBrightness(gateway: GatewayConnection?, device: Device, first: Byte, second: Byte, third: Byte) =
        sendCommand(gateway, device, first, second, third)
}
