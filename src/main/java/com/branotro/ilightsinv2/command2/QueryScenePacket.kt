/*
 * Builds a packet with no payload: the account name and password from the connection, the fixed
 * byte 45, an empty cursor's bytes and one sequence number.
 */
package com.branotro.ilightsinv2.command2

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.protocol.PacketBuilder

class QueryScenePacket(packetData: ByteArray) :
    ActionPacket(packetData) {
    companion object Factory {
        fun create(connection: GatewayConnection): QueryScenePacket {

            val builder = PacketBuilder()
            builder.addByte(1)
            builder.addBytes(connection.accountName)
            builder.addBytes(connection.accountPassword)
            builder.addByte(45)

            val commandCursor = ByteCursor()
            builder.addBytes(commandCursor.toBytes())
            builder.addByte(connection.nextSequence())

            val packetData = builder.finish()
            return QueryScenePacket(packetData)
        }
    }

    /**
     * Runs for packets from create and for raw bytes passed straight to the constructor, so both
     * go through the same base-class parsing.
     */
    init {
        initValues(packetData, initBaseValues(packetData))
    }

}
