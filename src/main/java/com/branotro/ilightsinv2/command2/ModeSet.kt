/*
 * Builds a packet that sets a mode, using a connection's credentials and sequence byte. The mode
 * byte is written after the byte 38, first through the cursor and then again as the payload after
 * the sequence byte.
 */
package com.branotro.ilightsinv2.command2

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.protocol.PacketBuilder

class ModeSet(packetData: ByteArray) : ActionPacket(packetData) {

    init {
        val cursor = initBaseValues(packetData)

        initValues(packetData, cursor)
    }


    companion object Factory {

        fun create(connectionItem: GatewayConnection, mode: Byte): ModeSet {
            val builder = PacketBuilder()
            builder.addByte(1.toByte())
            builder.addBytes(connectionItem.accountName)
            builder.addBytes(connectionItem.accountPassword)
            builder.addByte(38.toByte())
            val cursor = ByteCursor()
            // The cursor holds exactly one byte here, so its bytes match the single mode byte
            // appended at the end.
            cursor.advanceOne(mode)
            builder.addBytes(cursor.toBytes())
            builder.addByte(connectionItem.nextSequence())
            builder.addByte(mode)

            return ModeSet(builder.finish())
        }
    }


}
