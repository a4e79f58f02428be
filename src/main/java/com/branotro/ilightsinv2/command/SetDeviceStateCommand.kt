/*
 * Builds the packet for command byte 0x53 that sets one state byte on a device channel. create
 * writes the fixed lead byte and the connection's account name and password, then address, channel
 * and state as a ByteCursor block, a sequence byte from the connection, and the same three fields
 * again.
 */
package com.branotro.ilightsinv2.command

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.protocol.PacketBuilder

class SetDeviceStateCommand(packetData: ByteArray) : ActionPacket(packetData) {
    init {
        // initBaseValues runs before initValues because its result is passed to it.
        initValues(packetData, initBaseValues(packetData))
    }

    companion object Factory {
        fun create(
            connectionItem: GatewayConnection,
            address: ByteArray,
            channel: Byte,
            state: Byte,
        ): SetDeviceStateCommand {
            val packetBuilder = PacketBuilder()
            packetBuilder.addByte(0x04.toByte())
            packetBuilder.addBytes(connectionItem.accountName)
            packetBuilder.addBytes(connectionItem.accountPassword)
            packetBuilder.addByte(0x53.toByte())

            val contentBytes = ByteCursor()
            contentBytes.advanceBy(address)
            contentBytes.advanceOne(channel)
            // For example, with a 2-byte address the cursor block is 2 + 1 + 1 = 4 bytes, and the
            // same 4 bytes repeat after the sequence byte.
            contentBytes.advanceOne(state)

            packetBuilder.addBytes(contentBytes.toBytes())
            // One call to nextSequence() per create, placed between the block and the repeated
            // fields.
            packetBuilder.addByte(connectionItem.nextSequence())
            packetBuilder.addBytes(address)
            packetBuilder.addByte(channel)
            packetBuilder.addByte(state)

            val packetData = packetBuilder.finish()
            return SetDeviceStateCommand(packetData)
        }
    }

}
