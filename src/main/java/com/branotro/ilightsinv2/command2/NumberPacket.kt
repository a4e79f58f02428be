/*
 * Builds a command 0x16 packet carrying a caller-supplied number as a byte array, whose length is
 * set entirely by the caller. The usual header is a leading byte 0x01 plus the account name and
 * password. It is followed by the cursor output of the number, one connection sequence byte and
 * the number again.
 */
package com.branotro.ilightsinv2.command2

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.protocol.PacketBuilder

class NumberPacket internal constructor(packetData: ByteArray) :
    ActionPacket(packetData) {
    companion object FACTORY {
        fun createNumber(
            connectionItem: GatewayConnection,
            number: ByteArray
        ): NumberPacket {
            val builder = PacketBuilder()
            builder.addByte(0x01)
            builder.addBytes(connectionItem.accountName)
            builder.addBytes(connectionItem.accountPassword)

            builder.addByte(0x16)
            val cursor = ByteCursor()
            // The array is appended unchanged, and no length byte is written alongside it.
            cursor.advanceBy(number)
            val stateBytes = cursor.toBytes()
            builder.addBytes(stateBytes)

            val sequence = connectionItem.nextSequence()
            builder.addByte(sequence)

            builder.addBytes(number)

            val packetBytes = builder.finish()
            return NumberPacket(packetBytes)
        }
    }
}
