/*
 * Builds a packet marked with the fixed byte 20 that carries one device or group record. The
 * record holds a number, target address, endpoint, name, the profile, device, factory and firmware
 * ids, a version and a MAC address. Each field is fed to the cursor and then appended after the
 * sequence byte in the same order. The returned object also keeps the MAC address and endpoint as
 * properties.
 */
package com.branotro.ilightsinv2.command2

import android.util.Log
import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.protocol.PacketBuilder
import com.branotro.ilightsinv2.util.ByteUtils

class SetDeviceOrGroupDataPacket(packetData: ByteArray) :
    ActionPacket(packetData) {
    companion object FACTORY {
        fun create(
            gatewayConnectionItem: GatewayConnection,
            number: ByteArray,
            targetAddress: ByteArray,
            endPoint: Byte,
            name: ByteArray,
            profileID: ByteArray,
            deviceID: ByteArray,
            factoryID: ByteArray,
            firmwareID: ByteArray,
            deviceVersion: ByteArray,
            deviceMacAddress: ByteArray
        ): SetDeviceOrGroupDataPacket {
            // Logs factoryID as spaced hex at info level on every call, before anything is built.
            Log.i("CmdSetDeviceOrGroupData", "设置设备信息到网关 厂商ID ${ByteUtils.bytesToSpacedHex(factoryID)}")
            val builder = PacketBuilder()
            builder.addByte(1)
            builder.addBytes(gatewayConnectionItem.accountName)
            builder.addBytes(gatewayConnectionItem.accountPassword)
            builder.addByte(20)

            val commandCursor = ByteCursor()
            // Field lengths come from the caller's arrays as given; nothing in this method pads or
            // checks them.
            commandCursor.advanceBy(number)
            commandCursor.advanceBy(targetAddress)
            commandCursor.advanceOne(endPoint)
            commandCursor.advanceBy(name)

            commandCursor.advanceBy(profileID)
            commandCursor.advanceBy(deviceID)
            commandCursor.advanceBy(factoryID)
            commandCursor.advanceBy(firmwareID)
            commandCursor.advanceBy(deviceVersion)
            commandCursor.advanceBy(deviceMacAddress)

            builder.addBytes(commandCursor.toBytes())
            builder.addByte(gatewayConnectionItem.nextSequence())
            builder.addBytes(number)
            builder.addBytes(targetAddress)
            builder.addByte(endPoint)
            builder.addBytes(name)

            builder.addBytes(profileID)
            builder.addBytes(deviceID)
            builder.addBytes(factoryID)
            builder.addBytes(firmwareID)
            builder.addBytes(deviceVersion)
            builder.addBytes(deviceMacAddress)

            val packetData = builder.finish()
            val packet = SetDeviceOrGroupDataPacket(packetData)
            // The MAC address and endpoint are also kept as properties. The array is the same
            // reference the caller passed, so later changes to it show here.
            packet.deviceMacAddress = deviceMacAddress
            packet.endPoint = endPoint
            return packet
        }

    }

    /**
     * Packets made from raw bytes keep this default, and endPoint keeps 0, since only create
     * assigns them in the shown code.
     */
    var deviceMacAddress: ByteArray = ByteArray(8) { 0 }

    var endPoint: Byte = 0

    init {
        initValues(packetData, initBaseValues(packetData))
    }

}
