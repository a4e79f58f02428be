/*
 * Builds the packet that asks about one device: a fixed lead byte, the connection's account name
 * and password, command byte 0xD0, then the device address, channel, two fixed bytes and the
 * factory, firmware and version arrays. create gathers these fields in a ByteCursor, appends that
 * block, adds one sequence byte from the connection, then writes the same fields again in the same
 * order. The constructor only takes finished bytes, so any byte array can be wrapped, not just one
 * built by create.
 */
package com.branotro.ilightsinv2.command

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.protocol.PacketBuilder

class QueryDeviceInfoCommand(packetData: ByteArray) : ActionPacket(packetData) {
    init {
        // initBaseValues runs first because its result is the second argument to initValues, and
        // this happens on every construction, whether through create or directly.
        initValues(packetData, initBaseValues(packetData))
    }

    companion object Factory {
        fun create(
            connectionItem: GatewayConnection,
            deviceAddress: ByteArray,
            channel: Byte,
            factoryID: ByteArray,
            firmwareID: ByteArray,
            deviceVersion: ByteArray,
        ): QueryDeviceInfoCommand {
            val packetBuilder = PacketBuilder()
            packetBuilder.addByte(0x04.toByte())
            packetBuilder.addBytes(connectionItem.accountName)
            packetBuilder.addBytes(connectionItem.accountPassword)
            packetBuilder.addByte(0xD0.toByte())

            val contentBytes = ByteCursor()
            contentBytes.advanceBy(deviceAddress)
            contentBytes.advanceOne(channel)
            // The two fixed bytes after channel appear in both copies of the fields, so changing
            // one copy without the other makes the two blocks differ.
            contentBytes.advanceOne(0x00.toByte())
            contentBytes.advanceOne(0x64.toByte())
            contentBytes.advanceBy(factoryID)
            contentBytes.advanceBy(firmwareID)
            contentBytes.advanceBy(deviceVersion)

            packetBuilder.addBytes(contentBytes.toBytes())
            // nextSequence() is called once per create, after the cursor block and before the
            // repeated fields.
            packetBuilder.addByte(connectionItem.nextSequence())
            packetBuilder.addBytes(deviceAddress)
            packetBuilder.addByte(channel)
            packetBuilder.addByte(0x00.toByte())
            packetBuilder.addByte(0x64.toByte())
            packetBuilder.addBytes(factoryID)
            packetBuilder.addBytes(firmwareID)
            packetBuilder.addBytes(deviceVersion)
            val packetData = packetBuilder.finish()
            return QueryDeviceInfoCommand(packetData)
        }
    }

}
