/*
 * Builds a packet that starts with the byte 4, unlike the 1 used by the sibling packets, and
 * carries a panid and a channel after the sequence number. create also records the channel on the
 * returned object.
 */
package com.branotro.ilightsinv2.command2

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.protocol.PacketBuilder

class SetChannelPacket(packetData: ByteArray) :
    ActionPacket(packetData) {
    companion object Factory {
        fun create(
            connectionItem: GatewayConnection,
            channelN: Int,
            panid: ByteArray
        ): SetChannelPacket {
            // toByte keeps only the low eight bits, so a channelN of 300 becomes 44 and 200
            // becomes -56.
            val channel = channelN.toByte()
            val builder = PacketBuilder()
            builder.addByte(4)
            builder.addBytes(connectionItem.accountName)
            builder.addBytes(connectionItem.accountPassword)
            // -110 as a Byte has the bit pattern 0x92, which is 146 unsigned.
            builder.addByte((-110).toByte())

            val commandCursor = ByteCursor()
            commandCursor.advanceOne(channel)
            commandCursor.advanceBy(panid)
            builder.addBytes(commandCursor.toBytes())
            builder.addByte(connectionItem.nextSequence())
            builder.addBytes(panid)
            builder.addByte(channel)

            val packetData = builder.finish()
            val packet = SetChannelPacket(packetData)
            // Set after construction. Packets made straight from raw bytes keep channel at 0 in
            // the shown code.
            packet.channel = channel
            return packet
        }
    }

    private val channelNumber = ByteArray(2) { 0 }

    init {
        initValues(packetData, initBaseValues(packetData))
    }

    var channel: Byte = 0x00

}
