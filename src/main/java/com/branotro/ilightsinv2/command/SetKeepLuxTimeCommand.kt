/*
 * Builds packets for command byte 0x22 through two create overloads that share one layout: device
 * address, channel, three single bytes, then two arrays. The first overload fills the single bytes
 * with 0x00, 0x00, 0x01 and the arrays with the caller's keepLuxValue and keepTime; the second
 * uses 0x01, the caller's value and 0x00, with ByteBuffers.twoBytes in both array slots. Each
 * writes the fixed lead byte and the connection's account name and password, the fields as a
 * ByteCursor block, a sequence byte from the connection, then the fields again in the same order.
 */
package com.branotro.ilightsinv2.command

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.protocol.PacketBuilder
import com.branotro.ilightsinv2.util.ByteBuffers

class SetKeepLuxTimeCommand(packetData: ByteArray) : ActionPacket(packetData) {
    init {
        // initBaseValues is evaluated first because its result is the argument given to
        // initValues.
        initValues(packetData, initBaseValues(packetData))
    }


    companion object Factory {
        fun create(
            connectionItem: GatewayConnection,
            deviceAddress: ByteArray,
            channel: Byte,
            keepLuxValue: ByteArray,
            keepTime: ByteArray,
        ): SetKeepLuxTimeCommand {
            val packetBuilder = PacketBuilder()
            packetBuilder.addByte(0x04.toByte())
            packetBuilder.addBytes(connectionItem.accountName)
            packetBuilder.addBytes(connectionItem.accountPassword)
            packetBuilder.addByte(0x22.toByte())

            val contentBytes = ByteCursor()
            contentBytes.advanceBy(deviceAddress)
            contentBytes.advanceOne(channel)
            // These three fixed slots hold 0x00, 0x00, 0x01 here and 0x01, value, 0x00 in the
            // other overload; the byte in each slot is what sets the two packets apart.
            contentBytes.advanceOne(0x00.toByte())
            contentBytes.advanceOne(0x00.toByte())
            contentBytes.advanceOne(0x01.toByte())
            contentBytes.advanceBy(keepLuxValue)
            // keepLuxValue and keepTime are written as given, with no length check, and go out in
            // this order in both copies.
            contentBytes.advanceBy(keepTime)

            packetBuilder.addBytes(contentBytes.toBytes())
            // One sequence value is taken per create, between the cursor block and the repeated
            // fields.
            packetBuilder.addByte(connectionItem.nextSequence())
            packetBuilder.addBytes(deviceAddress)
            packetBuilder.addByte(channel)
            packetBuilder.addByte(0x00.toByte())
            packetBuilder.addByte(0x00.toByte())
            packetBuilder.addByte(0x01.toByte())
            packetBuilder.addBytes(keepLuxValue)
            packetBuilder.addBytes(keepTime)


            val packetData = packetBuilder.finish()
            return SetKeepLuxTimeCommand(packetData)
        }

        /**
         * Sends a single value byte in the second of the three slots after channel, with 0x01
         * before it and 0x00 after it, and fills the two array slots with ByteBuffers.twoBytes.
         */
        fun create(
            connectionItem: GatewayConnection,
            deviceAddress: ByteArray,
            channel: Byte,
            value: Byte,
        ): SetKeepLuxTimeCommand {
            val packetBuilder = PacketBuilder()
            packetBuilder.addByte(0x04.toByte())
            packetBuilder.addBytes(connectionItem.accountName)
            packetBuilder.addBytes(connectionItem.accountPassword)
            packetBuilder.addByte(0x22.toByte())

            val contentBytes = ByteCursor()
            contentBytes.advanceBy(deviceAddress)
            contentBytes.advanceOne(channel)
            contentBytes.advanceOne(0x01.toByte())
            contentBytes.advanceOne(value)
            contentBytes.advanceOne(0x00.toByte())
            // twoBytes sits where the first overload puts keepLuxValue and keepTime, so the two
            // overloads give the same packet length only when those arrays have the length of
            // twoBytes.
            contentBytes.advanceBy(ByteBuffers.twoBytes)
            contentBytes.advanceBy(ByteBuffers.twoBytes)

            packetBuilder.addBytes(contentBytes.toBytes())
            // Same sequence placement as the first overload: one call, after the cursor block.
            packetBuilder.addByte(connectionItem.nextSequence())
            packetBuilder.addBytes(deviceAddress)
            packetBuilder.addByte(channel)
            packetBuilder.addByte(0x01.toByte())
            packetBuilder.addByte(value)
            packetBuilder.addByte(0x00.toByte())
            packetBuilder.addBytes(ByteBuffers.twoBytes)
            packetBuilder.addBytes(ByteBuffers.twoBytes)

            val packetData = packetBuilder.finish()
            return SetKeepLuxTimeCommand(packetData)
        }
    }

}
