/*
 * Builds a packet of one value byte behind the connection's account name and password and the
 * fixed byte 18, then runs the base-class parsing on the finished bytes during construction.
 */
package com.branotro.ilightsinv2.command2

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.protocol.PacketBuilder

class GatewayIdentityPacket(packetData: ByteArray) :
    ActionPacket(packetData) {
    companion object FACTORY {
        fun create(
            connectionItem: GatewayConnection,
            value: Byte
        ): GatewayIdentityPacket {
            val builder = PacketBuilder()
            builder.addByte(1)
            builder.addBytes(connectionItem.accountName)
            builder.addBytes(connectionItem.accountPassword)
            builder.addByte(18)

            val commandCursor = ByteCursor()
            // The value is fed to the cursor and appended again after the sequence byte, so both
            // lists of fields must stay in the same order.
            commandCursor.advanceOne(value)
            builder.addBytes(commandCursor.toBytes())
            builder.addByte(connectionItem.nextSequence())
            builder.addByte(value)
            val packetData = builder.finish()
            return GatewayIdentityPacket(packetData)
        }
    }

    init {
        initValues(packetData, initBaseValues(packetData))
    }

}
