/*
 * Builds a packet that binds a MAC address, using a connection's credentials and sequence byte. It
 * also carries a port property that the factory never writes, so the port is not part of the bytes
 * built here.
 */
package com.branotro.ilightsinv2.command2

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.protocol.PacketBuilder

class MacBind(packetData: ByteArray) : ActionPacket(packetData) {

    // A stored 0 reads back as the default port
    var port = 58888
        set(value: Int) {
            // Stores any value unchanged, including 0 and negative numbers. Only the getter treats
            // 0 specially.
            field = value
        }
        get() {
            // For example, port = 0 reads back as 58888, and port = 1234 reads back as 1234.
            return if (field == 0) 58888 else field
        }

    init {
        val cursor = initBaseValues(packetData)

        initValues(packetData, cursor)
    }


    companion object Factory {

        fun create(connectionItem: GatewayConnection, macAddress: ByteArray): MacBind {
            val builder = PacketBuilder()
            builder.addByte(1.toByte())
            builder.addBytes(connectionItem.accountName)
            builder.addBytes(connectionItem.accountPassword)
            builder.addByte(121.toByte())
            val cursor = ByteCursor()
            // The whole macAddress array is fed to the cursor and later appended as is, so its
            // length is not checked here.
            cursor.advanceBy(macAddress)
            builder.addBytes(cursor.toBytes())
            builder.addByte(connectionItem.nextSequence())
            builder.addBytes(macAddress)

            return MacBind(builder.finish())
        }
    }


}
