/*
 * Builds the packet for command byte 0xD6, which names a device address and channel, the factory,
 * firmware and version arrays, and a rebootDelay array. create writes the fixed lead byte and the
 * connection's account name and password, then the fields as a block collected in a ByteCursor,
 * then a sequence byte from the connection, then the same fields again in the same order.
 */
package com.branotro.ilightsinv2.command

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.protocol.PacketBuilder

class RebootDeviceCommand(packetData: ByteArray) : ActionPacket(packetData) {
    init {
        // initBaseValues runs before initValues, since its result is an argument to it.
        initValues(packetData, initBaseValues(packetData))
    }

    companion object FACTORY {
        fun create(
            connectionItem: GatewayConnection,
            deviceAddress: ByteArray,
            channel: Byte,
            factoryID: ByteArray,
            firmwareID: ByteArray,
            deviceVersion: ByteArray,
            rebootDelay: ByteArray,
        ): RebootDeviceCommand {
            val packetBuilder = PacketBuilder()
            packetBuilder.addByte(0x04.toByte())
            packetBuilder.addBytes(connectionItem.accountName)
            packetBuilder.addBytes(connectionItem.accountPassword)
            packetBuilder.addByte(0xD6.toByte())

            val contentBytes = ByteCursor()
            contentBytes.advanceBy(deviceAddress)
            contentBytes.advanceOne(channel)
            contentBytes.advanceBy(factoryID)
            contentBytes.advanceBy(firmwareID)
            contentBytes.advanceBy(deviceVersion)
            // rebootDelay is appended as a raw array; its width and byte order are whatever the
            // caller supplies, with no check here.
            contentBytes.advanceBy(rebootDelay)

            packetBuilder.addBytes(contentBytes.toBytes())
            // One sequence value is taken from the connection per create, between the cursor block
            // and the repeated fields.
            packetBuilder.addByte(connectionItem.nextSequence())
            packetBuilder.addBytes(deviceAddress)
            packetBuilder.addByte(channel)
            packetBuilder.addBytes(factoryID)
            packetBuilder.addBytes(firmwareID)
            packetBuilder.addBytes(deviceVersion)
            // Last field in both copies, matching the cursor order, so the packet ends with
            // rebootDelay.
            packetBuilder.addBytes(rebootDelay)

            val packetData = packetBuilder.finish()
            return RebootDeviceCommand(packetData)
        }
    }

}
