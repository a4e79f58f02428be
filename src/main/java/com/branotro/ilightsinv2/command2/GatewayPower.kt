/*
 * Builds a power packet for a GatewayConnection. The single pwr byte is fed to a cursor, the
 * cursor's bytes and the connection's sequence byte are written, and then pwr itself follows as
 * the payload.
 */
package com.branotro.ilightsinv2.command2

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.protocol.PacketBuilder

class GatewayPower(packetData: ByteArray) : ActionPacket(packetData) {

    init {
        val cursor = initBaseValues(packetData)

        initValues(packetData, cursor)
    }


    companion object Factory {

        fun create(gatewayConnectionItem: GatewayConnection, pwr: Byte): GatewayPower {
            val builder = PacketBuilder()
            builder.addByte(1.toByte())
            builder.addBytes(gatewayConnectionItem.accountName)
            builder.addBytes(gatewayConnectionItem.accountPassword)
            builder.addByte(27.toByte())
            val cursor = ByteCursor()
            // Feeding pwr to the cursor keeps the cursor's bytes in step with the one payload byte
            // appended after the sequence byte.
            cursor.advanceOne(pwr)
            builder.addBytes(cursor.toBytes())
            builder.addByte(gatewayConnectionItem.nextSequence())
            builder.addByte(pwr)

            return GatewayPower(builder.finish())
        }
    }


}
