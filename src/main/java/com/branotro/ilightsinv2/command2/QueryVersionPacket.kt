/*
 * Builds a packet with no payload: the connection's account name and password, the fixed byte 34,
 * an empty cursor's bytes and one sequence number. The finished bytes are then parsed through the
 * base class on construction.
 */
package com.branotro.ilightsinv2.command2

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.protocol.PacketBuilder

class QueryVersionPacket(packetData: ByteArray) :
    ActionPacket(packetData) {
    companion object FACTORY {
        fun create(connectionItem: GatewayConnection): QueryVersionPacket {
            val builder = PacketBuilder()
            builder.addByte(1)
            builder.addBytes(connectionItem.accountName)
            builder.addBytes(connectionItem.accountPassword)
            builder.addByte(34)

            val commandCursor = ByteCursor()
            builder.addBytes(commandCursor.toBytes())
            // The sequence byte is the last byte added, since this packet carries no fields after
            // it.
            builder.addByte(connectionItem.nextSequence())

            val packetData = builder.finish()
            return QueryVersionPacket(packetData)
        }
    }

    init {
        initValues(packetData, initBaseValues(packetData))
    }

}
