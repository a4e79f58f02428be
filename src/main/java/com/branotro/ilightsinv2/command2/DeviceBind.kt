/*
 * Builds a packet that carries a device address and a channel byte, signed with a
 * GatewayConnection's account name, password and next sequence byte. The constructor then parses
 * the finished bytes through the ActionPacket base.
 */
package com.branotro.ilightsinv2.command2

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.protocol.PacketBuilder

class DeviceBind(packetData: ByteArray) : ActionPacket(packetData) {

    init {
        val cursor = initBaseValues(packetData)

        initValues(packetData, cursor)
    }


    companion object Factory {

        fun create(connectionItem: GatewayConnection, deviceAddress: ByteArray, channel: Byte): DeviceBind {
            val builder = PacketBuilder()
            builder.addByte(1.toByte())
            builder.addBytes(connectionItem.accountName)
            builder.addBytes(connectionItem.accountPassword)
            builder.addByte(24.toByte())
            val cursor = ByteCursor()
            // The cursor gets the address and then the channel. These are the same values, in the
            // same order, that are appended after the sequence byte, and the cursor's bytes go in
            // front of that byte.
            cursor.advanceBy(deviceAddress)
            cursor.advanceOne(channel)
            builder.addBytes(cursor.toBytes())
            builder.addByte(connectionItem.nextSequence())
            builder.addBytes(deviceAddress)
            builder.addByte(channel)

            return DeviceBind(builder.finish())
        }
    }


}
