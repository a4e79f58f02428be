/*
 * Builds a packet with no payload: the connection's credentials, the fixed byte 23, an empty
 * cursor's bytes and a sequence number. Its layout matches the other query packets except for that
 * byte.
 */
package com.branotro.ilightsinv2.command2

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.protocol.PacketBuilder

class QueryGroupPacket(packetData: ByteArray) :
    ActionPacket(packetData) {
    companion object FACTORY {
        fun create(connectionItem: GatewayConnection): QueryGroupPacket {
            val builder = PacketBuilder()
            builder.addByte(1)
            builder.addBytes(connectionItem.accountName)
            builder.addBytes(connectionItem.accountPassword)
            builder.addByte(23)

            val commandCursor = ByteCursor()
            builder.addBytes(commandCursor.toBytes())
            // nextSequence is called once for every packet built, whether or not the packet is
            // later sent.
            builder.addByte(connectionItem.nextSequence())

            val packetData = builder.finish()
            return QueryGroupPacket(packetData)
        }
    }

    init {
        initValues(packetData, initBaseValues(packetData))
    }

}
