/*
 * Builds a packet marked with the fixed byte 42 that carries a group. The group holds an index, an
 * address, a group device count, a separate one-byte device count, a group type and a list of
 * named entries. The factory feeds these to the cursor and appends them after the sequence byte.
 * It then copies deviceCount and groupType onto the returned object.
 */
package com.branotro.ilightsinv2.command2

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.g.message.NamedPacket
import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.protocol.PacketBuilder

class SetGroupPacket(packetData: ByteArray) :
    ActionPacket(packetData) {
    companion object FACTORY {
        fun create(
            connectionItem: GatewayConnection,
            groupIndex: Byte,
            groupAddress: ByteArray,
            groupDeviceCount: ByteArray,
            deviceCount: Byte,
            groupType: Byte,
            deviceOrGroupList: List<NamedPacket>
        ): SetGroupPacket {
            val builder = PacketBuilder()
            builder.addByte(1)
            builder.addBytes(connectionItem.accountName)
            builder.addBytes(connectionItem.accountPassword)
            builder.addByte(42)

            val commandCursor = ByteCursor()
            commandCursor.advanceOne(groupIndex)
            commandCursor.advanceBy(groupAddress)
            // groupDeviceCount is a byte array and deviceCount a single byte. Both are sent as
            // given, and neither is checked against the list size.
            commandCursor.advanceBy(groupDeviceCount)
            commandCursor.advanceOne(deviceCount)
            commandCursor.advanceOne(groupType)
            commandCursor.advanceByList(deviceOrGroupList)
            builder.addBytes(commandCursor.toBytes())
            builder.addByte(connectionItem.nextSequence())
            builder.addByte(groupIndex)
            builder.addBytes(groupAddress)
            builder.addBytes(groupDeviceCount)
            builder.addByte(deviceCount)
            builder.addByte(groupType)
            builder.addPackets(deviceOrGroupList)

            val packetData = builder.finish()
            val packet = SetGroupPacket(packetData)
            packet.deviceCount = deviceCount
            // groupType has a private setter, so outside the class it can only be set through
            // setGroupType.
            packet.setGroupType(groupType)
            return packet
        }
    }

    init {
        initValues(packetData, initBaseValues(packetData))
    }

    var deviceCount: Byte = 0

    fun setGroupType(groupType: Byte) {
        this.groupType = groupType
    }

    /**
     * Stays null for packets built straight from raw bytes, since in the shown code only create
     * calls setGroupType.
     */
    var groupType: Byte? = null
        private set

}
