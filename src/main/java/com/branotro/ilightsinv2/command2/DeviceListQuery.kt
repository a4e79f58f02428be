/*
 * Builds a device list query with no payload fields, using a connection's credentials and sequence
 * byte. Unlike the other commands in this package, its first byte is 4 rather than 1.
 */
package com.branotro.ilightsinv2.command2

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.protocol.PacketBuilder

class DeviceListQuery(packetData: ByteArray) : ActionPacket(packetData) {

    init {
        val cursor = initBaseValues(packetData)

        initValues(packetData, cursor)
    }


    companion object Factory {

        fun create(connectionItem: GatewayConnection): DeviceListQuery {
            val builder = PacketBuilder()
            builder.addByte(4.toByte())
            builder.addBytes(connectionItem.accountName)
            builder.addBytes(connectionItem.accountPassword)
            // The value -109 as a signed Kotlin Byte is the same bit pattern as unsigned 147.
            builder.addByte((-109).toByte())
            // With nothing fed to it, the cursor contributes only whatever an empty ByteCursor
            // produces.
            builder.addBytes(ByteCursor().toBytes())
            builder.addByte(connectionItem.nextSequence())

            return DeviceListQuery(builder.finish())
        }
    }


}
