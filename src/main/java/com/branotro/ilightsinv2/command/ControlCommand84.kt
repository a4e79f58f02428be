/*
 * Builds a short gateway packet addressed to one device endpoint. It holds a fixed leading byte,
 * the connection's account name and password, and the byte 0x54. Then come the address and
 * endpoint gathered through a ByteCursor, a sequence number from the connection, and the address
 * and endpoint written once more.
 */
package com.branotro.ilightsinv2.command

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.protocol.PacketBuilder

class ControlCommand84 constructor(packetData: ByteArray) : ActionPacket(packetData) {

    companion object Factory {
        /**
         * The address goes into the packet at whatever length the caller passes, because nothing
         * here checks it.
         */
        fun create(connectionItem: GatewayConnection, address: ByteArray, endPoint: Byte): ControlCommand84 {
            val builder = PacketBuilder()
            builder.addByte(4)
            builder.addBytes(connectionItem.accountName)
            builder.addBytes(connectionItem.accountPassword)
            builder.addByte(0x54)

            val subBuilder = ByteCursor()
            subBuilder.advanceBy(address)
            subBuilder.advanceOne(endPoint)
            builder.addBytes(subBuilder.toBytes())
            builder.addByte(connectionItem.nextSequence())
            builder.addBytes(address)
            builder.addByte(endPoint)
            val packetData = builder.finish()

            return ControlCommand84(packetData)
        }
    }

    init {
        initValues(packetData, initBaseValues(packetData))
    }
}
