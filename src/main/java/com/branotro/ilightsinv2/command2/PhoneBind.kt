/*
 * Builds a packet that carries a phone number as raw bytes, using a connection's credentials and
 * sequence byte.
 */
package com.branotro.ilightsinv2.command2

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.protocol.PacketBuilder

class PhoneBind(packetData: ByteArray) : ActionPacket(packetData) {

    init {
        val cursor = initBaseValues(packetData)

        initValues(packetData, cursor)
    }


    companion object Factory {

        fun create(connection: GatewayConnection, number: ByteArray): PhoneBind {
            val builder = PacketBuilder()
            builder.addByte(1.toByte())
            builder.addBytes(connection.accountName)
            builder.addBytes(connection.accountPassword)
            builder.addByte(21.toByte())
            val cursor = ByteCursor()
            // The number array is fed to the cursor and also appended after the sequence byte.
            // Changing one of these without the other would desynchronize the packet.
            cursor.advanceBy(number)
            builder.addBytes(cursor.toBytes())
            builder.addByte(connection.nextSequence())
            builder.addBytes(number)

            return PhoneBind(builder.finish())
        }
    }


}
