/*
 * Builds a command 0x33 packet carrying one byte. The usual header is a leading byte 0x01 plus the
 * account name and password. It is followed by the cursor output of that byte, one connection
 * sequence byte and the byte again.
 */
package com.branotro.ilightsinv2.command2

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.protocol.PacketBuilder

class SingleBytePacket internal constructor(packetData: ByteArray) :
    ActionPacket(packetData) {
    init {
        initValues(packetData, initBaseValues(packetData))
    }

    companion object FACTORY {
        fun create(
            connectionItem: GatewayConnection,
            value: Byte
        ): SingleBytePacket {
            val builder = PacketBuilder()
            builder.addByte(0x01)
            builder.addBytes(connectionItem.accountName)
            builder.addBytes(connectionItem.accountPassword)

            builder.addByte(0x33.toByte())
            val cursor = ByteCursor()
            cursor.advanceOne(value)
            val stateBytes = cursor.toBytes()
            builder.addBytes(stateBytes)

            // Each create call advances the connection's sequence once, so the order of calls
            // decides which sequence each packet carries.
            val sequence = connectionItem.nextSequence()
            builder.addByte(sequence)
            builder.addByte(value)

            val packetBytes = builder.finish()
            return SingleBytePacket(packetBytes)
        }
    }
}
