/*
 * Builds a query with no payload fields, using a connection's credentials and sequence byte. Its
 * layout matches StatusQuery and ConnectionQuery except for the byte 114 after the password.
 */
package com.branotro.ilightsinv2.command2

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.protocol.PacketBuilder

class StateQuery(packetData: ByteArray) : ActionPacket(packetData) {

    init {
        val cursor = initBaseValues(packetData)

        initValues(packetData, cursor)
    }


    companion object Factory {

        fun create(connection: GatewayConnection): StateQuery {
            val builder = PacketBuilder()
            builder.addByte(1.toByte())
            builder.addBytes(connection.accountName)
            builder.addBytes(connection.accountPassword)
            builder.addByte(114.toByte())
            // The cursor is fed nothing, so the sequence byte is the last byte written.
            builder.addBytes(ByteCursor().toBytes())
            builder.addByte(connection.nextSequence())

            return StateQuery(builder.finish())
        }
    }


}
