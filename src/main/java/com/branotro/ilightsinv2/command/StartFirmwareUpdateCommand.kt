/*
 * Builds the packet for command byte 0xD2, carrying a device address, channel, mode, the factory,
 * firmware and version arrays, and a firmwareSize array. create writes the fixed lead byte and the
 * connection's account name and password, then the fields as a ByteCursor block, then a sequence
 * byte from the connection, then the same fields again in the same order.
 */
package com.branotro.ilightsinv2.command

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.protocol.PacketBuilder

class StartFirmwareUpdateCommand(packetData: ByteArray) : ActionPacket(packetData) {
    init {
        // initBaseValues runs before initValues since its result is an argument to it.
        initValues(packetData, initBaseValues(packetData))
    }

    companion object FACTORY {
        fun create(
            connectionItem: GatewayConnection,
            deviceAddress: ByteArray,
            channel: Byte,
            mode: Byte,
            factoryID: ByteArray,
            firmwareID: ByteArray,
            deviceVersion: ByteArray,
            firmwareSize: ByteArray,
        ): StartFirmwareUpdateCommand {
            val packetBuilder = PacketBuilder()
            packetBuilder.addByte(0x04.toByte())
            packetBuilder.addBytes(connectionItem.accountName)
            packetBuilder.addBytes(connectionItem.accountPassword)
            packetBuilder.addByte(0xD2.toByte())

            val contentBytes = ByteCursor()
            contentBytes.advanceBy(deviceAddress)
            contentBytes.advanceOne(channel)
            contentBytes.advanceOne(mode)
            contentBytes.advanceBy(factoryID)
            contentBytes.advanceBy(firmwareID)
            contentBytes.advanceBy(deviceVersion)
            // firmwareSize is appended as a raw array; its width and byte order come from the
            // caller and are not checked here.
            contentBytes.advanceBy(firmwareSize)

            packetBuilder.addBytes(contentBytes.toBytes())
            // One sequence value is taken from the connection per create, placed between the
            // cursor block and the repeated fields.
            packetBuilder.addByte(connectionItem.nextSequence())
            packetBuilder.addBytes(deviceAddress)
            packetBuilder.addByte(channel)
            packetBuilder.addByte(mode)
            packetBuilder.addBytes(factoryID)
            packetBuilder.addBytes(firmwareID)
            packetBuilder.addBytes(deviceVersion)
            // The second copy must keep the cursor block's order, with firmwareSize last, so the
            // two copies match.
            packetBuilder.addBytes(firmwareSize)

            val packetData = packetBuilder.finish()
            return StartFirmwareUpdateCommand(packetData)
        }
    }

}
