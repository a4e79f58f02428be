/*
 * Builds a command 0x90 packet carrying one byte taken from an Int. The packet also records that
 * byte in its value field. The usual header is a leading byte 0x01 plus the account name and
 * password. It is followed by the cursor output of the byte, one connection sequence byte and the
 * byte again.
 */
package com.branotro.ilightsinv2.command2

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.protocol.PacketBuilder

class ByteValuePacket internal constructor(packetData: ByteArray) :
    ActionPacket(packetData) {
    /**
     * The field stays 0 while init runs and is set only by createByteValue after construction.
     */
    var value: Byte = 0

    init {
        initValues(packetData, initBaseValues(packetData))
    }

    companion object FACTORY {
        fun createByteValue(
            connectionItem: GatewayConnection,
            intValue: Int
        ): ByteValuePacket {
            // toByte keeps only the low 8 bits. For example, 300 becomes 44 and 200 becomes -56.
            val value = intValue.toByte()

            val builder = PacketBuilder()
            builder.addByte(0x01)
            builder.addBytes(connectionItem.accountName)
            builder.addBytes(connectionItem.accountPassword)

            builder.addByte(0x90.toByte())
            val cursor = ByteCursor()
            cursor.advanceOne(value)
            val stateBytes = cursor.toBytes()
            builder.addBytes(stateBytes)

            val sequence = connectionItem.nextSequence()
            builder.addByte(sequence)

            builder.addByte(value)

            val packetBytes = builder.finish()
            val result = ByteValuePacket(packetBytes)
            // The value is assigned after the constructor, so the init-time parsing never sees it.
            result.value = value
            return result
        }
    }
}
