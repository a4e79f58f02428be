/*
 * Builds one outgoing gateway packet that carries a device address, an endpoint,
 * CommandConstants.sixthCode and three caller bytes, and wraps the finished bytes in a
 * ClusterWriteCommand. The create factory writes a header, then a body gathered through a
 * ByteCursor, then a sequence number from the connection, then the same body fields again directly
 * into the PacketBuilder. The header is a fixed byte, the connection's account name and password,
 * and another fixed byte. The constructor hands the finished bytes to the ActionPacket parsing in
 * its init block.
 */
package com.branotro.ilightsinv2.command

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.g.constants.CommandConstants
import com.branotro.ilightsinv2.protocol.PacketBuilder

class ClusterWriteCommand constructor(packetData: ByteArray) : ActionPacket(packetData) {

    companion object Factory {

        fun create(connectionItem: GatewayConnection, deviceAddress: ByteArray, endPoint: Byte, param1: Byte, param2: Byte, param3: Byte): ClusterWriteCommand {
            val cmdHead = CommandConstants.sixthCode
            val cmdTail = ByteArray(0)

            val builder = PacketBuilder()
            builder.addByte(4)
            builder.addBytes(connectionItem.accountName)
            builder.addBytes(connectionItem.accountPassword)
            builder.addByte(1)

            // Both copies of the body list the same fields in the same order, so a field added to
            // one sequence must be added to the other at the same position.
            val subBuilder = ByteCursor()
            subBuilder.advanceBy(deviceAddress)
            subBuilder.advanceOne(endPoint)
            subBuilder.advanceBy(cmdHead)
            subBuilder.advanceOne(2)
            subBuilder.advanceOne(1)

            subBuilder.advanceOne(param1)
            subBuilder.advanceOne(param2)
            subBuilder.advanceOne(param3)
            subBuilder.advanceOne(0)
            subBuilder.advanceBy(cmdTail)

            // Add sub data to builder
            builder.addBytes(subBuilder.toBytes())

            // One sequence value is taken per packet, placed between the two copies of the body.
            builder.addByte(connectionItem.nextSequence())
            builder.addBytes(deviceAddress)
            builder.addByte(endPoint)
            builder.addBytes(cmdHead)
            builder.addByte(2)
            builder.addByte(1)
            builder.addByte(param1)
            builder.addByte(param2)
            builder.addByte(param3)
            builder.addByte(0)
            builder.addBytes(cmdTail)

            val packetData = builder.finish()

            return ClusterWriteCommand(packetData)
        }
    }

    init {
        // Runs after the ActionPacket constructor and passes the result of initBaseValues as the
        // content argument of initValues.
        initValues(packetData, initBaseValues(packetData))
    }
}
