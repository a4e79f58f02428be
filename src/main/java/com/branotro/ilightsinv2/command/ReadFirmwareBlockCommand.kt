/*
 * Builds the packet for command byte 0xD4, carrying a device address, channel, mode, the factory,
 * firmware and version arrays, a start position, a one-byte length and a trailing readContent
 * array. create writes the shared header from the connection's account name and password, then all
 * fields as one block collected in a ByteCursor, then a sequence byte from the connection, then
 * the same fields again in identical order. No array is checked for size, so the packet grows with
 * whatever the caller passes.
 */
package com.branotro.ilightsinv2.command

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.protocol.PacketBuilder

class ReadFirmwareBlockCommand(packetData: ByteArray) : ActionPacket(packetData) {
    init {
        // initBaseValues is evaluated before initValues because its result is passed into it.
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
            startPos: ByteArray,
            length: Byte,
            readContent: ByteArray,
        ): ReadFirmwareBlockCommand {
            val packetBuilder = PacketBuilder()
            packetBuilder.addByte(0x04.toByte())
            packetBuilder.addBytes(connectionItem.accountName)
            packetBuilder.addBytes(connectionItem.accountPassword)
            packetBuilder.addByte(0xD4.toByte())

            val contentBytes = ByteCursor()
            contentBytes.advanceBy(deviceAddress)
            contentBytes.advanceOne(channel)
            contentBytes.advanceOne(mode)
            contentBytes.advanceBy(factoryID)
            contentBytes.advanceBy(firmwareID)
            contentBytes.advanceBy(deviceVersion)
            contentBytes.advanceBy(startPos)
            // length goes out exactly as given: create does not compare it with startPos or
            // readContent.
            contentBytes.advanceOne(length)
            contentBytes.advanceBy(readContent)

            packetBuilder.addBytes(contentBytes.toBytes())
            // The sequence byte separates the cursor block from the repeated fields, so each call
            // to create asks the connection for one sequence value.
            packetBuilder.addByte(connectionItem.nextSequence())
            packetBuilder.addBytes(deviceAddress)
            packetBuilder.addByte(channel)
            packetBuilder.addByte(mode)
            packetBuilder.addBytes(factoryID)
            packetBuilder.addBytes(firmwareID)
            packetBuilder.addBytes(deviceVersion)
            packetBuilder.addBytes(startPos)
            // Keeps the same slot as in the cursor block, after startPos and before readContent;
            // the two orders must stay in step.
            packetBuilder.addByte(length)
            packetBuilder.addBytes(readContent)

            val packetData = packetBuilder.finish()
            return ReadFirmwareBlockCommand(packetData)
        }
    }

}
