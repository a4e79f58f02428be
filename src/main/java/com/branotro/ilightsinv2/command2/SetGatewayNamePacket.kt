/*
 * Builds packets marked with the fixed byte 113 that carry a gateway name. The first create takes
 * five leading bytes from the caller and then appends the name. The second fixes the first four
 * bytes to 1, 0, 0, 0, takes the fifth from first and adds a trailing byte after the name. Both
 * feed each field to the cursor before appending the same fields after the sequence byte.
 */
package com.branotro.ilightsinv2.command2

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.protocol.PacketBuilder

class SetGatewayNamePacket(packetData: ByteArray) :
    ActionPacket(packetData) {
    companion object Factory {
        fun create(
            connectionItem: GatewayConnection,
            first: Byte,
            second: Byte,
            third: Byte,
            fourth: Byte,
            fifth: Byte,
            gatewayName: ByteArray
        ): SetGatewayNamePacket {
            val builder = PacketBuilder()
            builder.addByte(1)
            builder.addBytes(connectionItem.accountName)
            builder.addBytes(connectionItem.accountPassword)
            builder.addByte(113)

            val commandCursor = ByteCursor()
            commandCursor.advanceOne(first)
            commandCursor.advanceOne(second)
            commandCursor.advanceOne(third)
            commandCursor.advanceOne(fourth)
            commandCursor.advanceOne(fifth)
            commandCursor.advanceBy(gatewayName)
            builder.addBytes(commandCursor.toBytes())
            builder.addByte(connectionItem.nextSequence())
            // The five bytes are written in the order given, with no check on their values.
            builder.addByte(first)
            builder.addByte(second)
            builder.addByte(third)
            builder.addByte(fourth)
            builder.addByte(fifth)
            builder.addBytes(gatewayName)

            val packetData = builder.finish()
            return SetGatewayNamePacket(packetData)
        }

        fun create(
            connectionItem: GatewayConnection,
            first: Byte,
            gatewayName: ByteArray,
            last: Byte
        ): SetGatewayNamePacket {

            val builder = PacketBuilder()
            builder.addByte(1)
            builder.addBytes(connectionItem.accountName)
            builder.addBytes(connectionItem.accountPassword)
            builder.addByte(113)

            val commandCursor = ByteCursor()
            // Example: create(c, 7, name, 9) gives 1, 0, 0, 0, 7, name, 9 after the sequence byte.
            // These are the same bytes as the five-byte create with 1, 0, 0, 0, 7, plus an extra
            // trailing 9.
            commandCursor.advanceOne(1)
            commandCursor.advanceOne(0)
            commandCursor.advanceOne(0)
            commandCursor.advanceOne(0)
            commandCursor.advanceOne(first)
            commandCursor.advanceBy(gatewayName)
            // last is appended to both the cursor and the builder after the name; the five-byte
            // overload has no such trailing byte.
            commandCursor.advanceOne(last)
            builder.addBytes(commandCursor.toBytes())
            builder.addByte(connectionItem.nextSequence())
            builder.addByte(1)
            builder.addByte(0)
            builder.addByte(0)
            builder.addByte(0)
            builder.addByte(first)
            builder.addBytes(gatewayName)
            builder.addByte(last)

            val packetData = builder.finish()
            return SetGatewayNamePacket(packetData)
        }
    }

    init {
        initValues(packetData, initBaseValues(packetData))
    }

}
