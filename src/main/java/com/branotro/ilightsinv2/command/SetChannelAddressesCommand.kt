/*
 * Builds the packet for command byte 0x26, which names a target device and channel followed by
 * four entries, each an address array and a mode byte. create writes the fixed lead byte and the
 * connection's account name and password, then all fields as a block collected in a ByteCursor,
 * then a sequence byte from the connection, then the same fields again in the same order. The four
 * entries are separate parameters, so every packet always holds exactly four of them.
 */
package com.branotro.ilightsinv2.command

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.protocol.PacketBuilder

class SetChannelAddressesCommand(packetData: ByteArray) : ActionPacket(packetData) {
    init {
        // initBaseValues is evaluated first because its result feeds initValues.
        initValues(packetData, initBaseValues(packetData))
    }

    companion object FACTORY {
        fun create(
            connectionItem: GatewayConnection,
            deviceAddress: ByteArray,
            channel: Byte,
            channel1DeviceAddress: ByteArray,
            channel1Mode: Byte,
            channel2DeviceAddress: ByteArray,
            channel2Mode: Byte,
            channel3DeviceAddress: ByteArray,
            channel3Mode: Byte,
            channel4DeviceAddress: ByteArray,
            channel4Mode: Byte,
        ): SetChannelAddressesCommand {
            val packetBuilder = PacketBuilder()
            packetBuilder.addByte(0x04.toByte())
            packetBuilder.addBytes(connectionItem.accountName)
            packetBuilder.addBytes(connectionItem.accountPassword)
            packetBuilder.addByte(0x26.toByte())

            val contentBytes = ByteCursor()
            contentBytes.advanceBy(deviceAddress)
            contentBytes.advanceOne(channel)
            // Entries follow in order 1 to 4, each an address then one mode byte; for example,
            // with 2-byte addresses the part after channel is 4 × (2 + 1) = 12 bytes.
            contentBytes.advanceBy(channel1DeviceAddress)
            contentBytes.advanceOne(channel1Mode)
            contentBytes.advanceBy(channel2DeviceAddress)
            contentBytes.advanceOne(channel2Mode)
            contentBytes.advanceBy(channel3DeviceAddress)
            contentBytes.advanceOne(channel3Mode)
            contentBytes.advanceBy(channel4DeviceAddress)
            contentBytes.advanceOne(channel4Mode)

            packetBuilder.addBytes(contentBytes.toBytes())
            // The sequence byte sits between the cursor block and the repeated entries; one value
            // is asked of the connection per create.
            packetBuilder.addByte(connectionItem.nextSequence())
            packetBuilder.addBytes(deviceAddress)
            packetBuilder.addByte(channel)
            packetBuilder.addBytes(channel1DeviceAddress)
            packetBuilder.addByte(channel1Mode)
            packetBuilder.addBytes(channel2DeviceAddress)
            packetBuilder.addByte(channel2Mode)
            packetBuilder.addBytes(channel3DeviceAddress)
            packetBuilder.addByte(channel3Mode)
            packetBuilder.addBytes(channel4DeviceAddress)
            // Order here must match the cursor block exactly, or the two copies of the entries
            // disagree.
            packetBuilder.addByte(channel4Mode)

            val packetData = packetBuilder.finish()
            return SetChannelAddressesCommand(packetData)
        }
    }

}
