/*
 * Builds packets marked with the fixed byte 48 that carry account fields. create sends an index,
 * an account name and password, a type, a device count, two flags and a list of named entries,
 * while createNameChange sends only the index and a name. Both put the connection's own
 * credentials in the header. Both feed every payload field to the cursor and then append the same
 * fields, in the same order, after the sequence byte.
 */
package com.branotro.ilightsinv2.command2

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.g.message.NamedPacket
import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.protocol.PacketBuilder

class SetAccountPacket(packetData: ByteArray) :
    ActionPacket(packetData) {
    companion object FACTORY {
        fun create(
            connectionItem: GatewayConnection,
            index: Byte,
            accountName: ByteArray,
            accountPassword: ByteArray,
            type: Byte,
            deviceCount: ByteArray,
            flagA: Byte,
            flagB: Byte,
            deviceOrGroupList: List<NamedPacket>
        ): SetAccountPacket {
            val builder = PacketBuilder()
            builder.addByte(1)
            // The header uses the connection's current credentials. The accountName and
            // accountPassword parameters are separate values placed in the payload.
            builder.addBytes(connectionItem.accountName)
            builder.addBytes(connectionItem.accountPassword)
            builder.addByte(48)

            val commandCursor = ByteCursor()
            commandCursor.advanceOne(index)
            commandCursor.advanceBy(accountName)
            commandCursor.advanceBy(accountPassword)
            commandCursor.advanceOne(type)
            commandCursor.advanceBy(deviceCount)
            commandCursor.advanceOne(flagA)
            commandCursor.advanceOne(flagB)
            // No check ties deviceCount to deviceOrGroupList.size. The caller supplies both and
            // keeps them in agreement.
            commandCursor.advanceByList(deviceOrGroupList)
            builder.addBytes(commandCursor.toBytes())
            builder.addByte(connectionItem.nextSequence())
            builder.addByte(index)
            builder.addBytes(accountName)
            builder.addBytes(accountPassword)
            builder.addByte(type)
            builder.addBytes(deviceCount)
            builder.addByte(flagA)
            builder.addByte(flagB)
            builder.addPackets(deviceOrGroupList)

            val packetData = builder.finish()
            return SetAccountPacket(packetData)
        }

        fun createNameChange(
            connectionItem: GatewayConnection,
            index: Byte,
            accountName: ByteArray
        ): SetAccountPacket {
            val builder = PacketBuilder()
            builder.addByte(1)
            builder.addBytes(connectionItem.accountName)
            builder.addBytes(connectionItem.accountPassword)
            builder.addByte(48)

            val commandCursor = ByteCursor()
            // Only index and accountName are in this payload, so the packet is shorter than one
            // from create, even though the byte after the credentials is the same 48.
            commandCursor.advanceOne(index)
            commandCursor.advanceBy(accountName)
            builder.addBytes(commandCursor.toBytes())
            builder.addByte(connectionItem.nextSequence())
            builder.addByte(index)
            builder.addBytes(accountName)

            val packetData = builder.finish()
            return SetAccountPacket(packetData)
        }
    }

    init {
        initValues(packetData, initBaseValues(packetData))
    }

}
