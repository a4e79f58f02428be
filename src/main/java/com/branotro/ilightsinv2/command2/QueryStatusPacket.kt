/*
 * Builds a packet with no payload from the connection's credentials, a fixed byte, an empty
 * cursor's bytes and a sequence number.
 */
package com.branotro.ilightsinv2.command2

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.protocol.PacketBuilder

class QueryStatusPacket(packetData: ByteArray) :
    ActionPacket(packetData) {
    companion object Factory {
        fun create(connectionItem: GatewayConnection): QueryStatusPacket {

            val builder = PacketBuilder()
            builder.addByte(1)
            builder.addBytes(connectionItem.accountName)
            builder.addBytes(connectionItem.accountPassword)
            // A Byte holds -128..127, so this value is written as -30 and converted. Its bit
            // pattern is 0xE2, which is 226 when read unsigned.
            builder.addByte((-30).toByte())

            val commandCursor = ByteCursor()
            builder.addBytes(commandCursor.toBytes())
            builder.addByte(connectionItem.nextSequence())

            val packetData = builder.finish()
            return QueryStatusPacket(packetData)
        }
    }

    init {
        initValues(packetData, initBaseValues(packetData))
    }

}
