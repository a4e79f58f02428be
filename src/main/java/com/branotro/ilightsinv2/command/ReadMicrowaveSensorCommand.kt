/*
 * Builds the type-4 request that reads a microwave sensor at a device address and end point, laid
 * out like the light sensor read but with code 0x2B. The factory's get assembles the bytes and the
 * init block parses them back into fields; the reply is cleared by address and posted in
 * PacketHandleHelper.onMicrowaveRead.
 */
package com.branotro.ilightsinv2.command

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.protocol.PacketBuilder

class ReadMicrowaveSensorCommand(packetData: ByteArray) : ActionPacket(packetData) {

    companion object Factory {


        fun get(connectionItem: GatewayConnection, deviceAddress: ByteArray, endPoint: Byte): ReadMicrowaveSensorCommand {
            val builder = PacketBuilder()
            builder.addByte(4)
            builder.addBytes(connectionItem.accountName)
            builder.addBytes(connectionItem.accountPassword)
            // Command byte 0x2B; the address and endpoint appear in the cursor block and again
            // after the sequence, and the two copies must match.
            builder.addByte(0x2B)

            val subBuilder = ByteCursor()
            subBuilder.advanceBy(deviceAddress)
            subBuilder.advanceOne(endPoint)
            builder.addBytes(subBuilder.toBytes())
            // Each get call takes a fresh sequence value from the connection.
            builder.addByte(connectionItem.nextSequence())
            builder.addBytes(deviceAddress)
            builder.addByte(endPoint)
            val packetData = builder.finish()

            return ReadMicrowaveSensorCommand(packetData)
        }
    }

    init {
        // initBaseValues runs first since its result is initValues' second argument; both read the
        // array given to the constructor.
        initValues(packetData, initBaseValues(packetData))
    }
}
