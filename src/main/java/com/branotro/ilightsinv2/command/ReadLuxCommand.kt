/*
 * Builds the type-4 request that asks a light sensor, by address and end point, for its reading,
 * with the connection's account name and password in the header. create lays out the bytes, and
 * the init block parses the finished array back into the packet's fields; the reply, code 0x23,
 * reaches PacketHandleHelper.onLuxRead.
 */
package com.branotro.ilightsinv2.command

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.protocol.PacketBuilder

class ReadLuxCommand(packetData: ByteArray) : ActionPacket(packetData) {

    companion object factory {
        fun create(connectionItem: GatewayConnection, deviceAddress: ByteArray, endPoint: Byte): ReadLuxCommand {
            val builder = PacketBuilder()
            builder.addByte(4)
            builder.addBytes(connectionItem.accountName)
            builder.addBytes(connectionItem.accountPassword)
            // Command byte 0x23; the address and endpoint go in twice, first as a cursor-built
            // block and then again after the sequence, so both copies must stay the same.
            builder.addByte(0x23)

            val subBuilder = ByteCursor()
            subBuilder.advanceBy(deviceAddress)
            subBuilder.advanceOne(endPoint)
            val b = subBuilder.toBytes()
            builder.addBytes(b)

            // nextSequence is called once per packet, so each create call uses up one sequence
            // value.
            builder.addByte(connectionItem.nextSequence())
            builder.addBytes(deviceAddress)
            builder.addByte(endPoint)
            val packetData = builder.finish()

            return ReadLuxCommand(packetData)
        }
    }

    init {
        // Runs after the ActionPacket constructor has received the bytes; initBaseValues' result
        // feeds initValues, so the two calls keep this order.
        initValues(packetData, initBaseValues(packetData))
    }
}
