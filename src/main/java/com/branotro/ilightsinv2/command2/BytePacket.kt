package com.branotro.ilightsinv2.command2

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.protocol.PacketBuilder

/**
 * Command 0x1C with one value byte.
 */
class BytePacket internal constructor(packetData: ByteArray) :
    ActionPacket(packetData) {
    init {
        initValues(packetData, initBaseValues(packetData))
    }

    companion object {
        /**
         * Layout: kind 0x01, account, password, 0x1C, cursor output, connection sequence, value.
         */
        fun createBytePacket(
            connectionItem: GatewayConnection,
            value: Byte
        ): BytePacket {
            val builder = PacketBuilder()
            builder.addByte(0x01)
            builder.addBytes(connectionItem.accountName)
            builder.addBytes(connectionItem.accountPassword)

            builder.addByte(0x1C)
            // The value goes through the cursor and is repeated after the sequence.
            val cursor = ByteCursor()
            cursor.advanceOne(value)
            val stateBytes = cursor.toBytes()
            builder.addBytes(stateBytes)

            // One new connection sequence per packet.
            val sequence = connectionItem.nextSequence()
            builder.addByte(sequence)

            builder.addByte(value)

            val packetBytes = builder.finish()
            return BytePacket(packetBytes)
        }
    }
}
