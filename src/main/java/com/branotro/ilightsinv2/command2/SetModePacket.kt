/*
 * Builds a packet of one value byte after the connection's account name and password and the fixed
 * byte 52. The value is fed to the cursor and then written after the sequence number.
 */
package com.branotro.ilightsinv2.command2

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.protocol.PacketBuilder

class SetModePacket(packetData: ByteArray) :
    ActionPacket(packetData) {
    companion object Factory {
        fun create(
            connection: GatewayConnection,
            value: Byte
        ): SetModePacket {
            val builder = PacketBuilder()
            builder.addByte(1)
            builder.addBytes(connection.accountName)
            builder.addBytes(connection.accountPassword)
            builder.addByte(52)

            val commandCursor = ByteCursor()
            commandCursor.advanceOne(value)
            builder.addBytes(commandCursor.toBytes())
            // The sequence number sits between the cursor bytes and the value, the same slot it
            // takes in each sibling packet.
            builder.addByte(connection.nextSequence())
            builder.addByte(value)

            val packetData = builder.finish()
            return SetModePacket(packetData)
        }
    }

    init {
        initValues(packetData, initBaseValues(packetData))
    }

}
