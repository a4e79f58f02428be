/*
 * Builds command 0x1F packets about an area, in two forms. The full form carries index, name, a
 * maximum count, mode, option and a list of NamedPacket entries. The short form carries only index
 * and name. Both use leading byte 0x01 with the connection's account name and password. Each has a
 * cursor section, one connection sequence byte and a raw copy of the same fields. Because both
 * share command 0x1F, only their length and content tell them apart.
 */
package com.branotro.ilightsinv2.command2

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.protocol.PacketBuilder
import com.branotro.ilightsinv2.g.message.NamedPacket

class AreaConfigPacket internal constructor(packetData: ByteArray) :
    ActionPacket(packetData) {
    init {
        initValues(packetData, initBaseValues(packetData))
    }

    companion object FACTORY {
        /**
         * The fixed fields go in the order index, name, max count, mode, option, with the list
         * last. The raw copy below must keep exactly this order.
         */
        fun createAreaConfig(
            connectionItem: GatewayConnection,
            areaIndex: Byte,
            areaName: ByteArray,
            maxDeviceOrGroupCount: ByteArray,
            areaMode: Byte,
            areaOption: Byte,
            deviceOrGroupList: List<NamedPacket>
        ): AreaConfigPacket {
            val builder = PacketBuilder()
            builder.addByte(0x01)
            builder.addBytes(connectionItem.accountName)
            builder.addBytes(connectionItem.accountPassword)

            builder.addByte(0x1F)
            val cursor = ByteCursor()
            cursor.advanceOne(areaIndex)
            cursor.advanceBy(areaName)
            cursor.advanceBy(maxDeviceOrGroupCount)
            cursor.advanceOne(areaMode)
            cursor.advanceOne(areaOption)
            // The list goes through advanceByList on the cursor and addPackets on the builder.
            // Whatever either writes for an empty list is decided by those helpers.
            cursor.advanceByList(deviceOrGroupList)
            val stateBytes = cursor.toBytes()
            builder.addBytes(stateBytes)

            val sequence = connectionItem.nextSequence()
            builder.addByte(sequence)

            builder.addByte(areaIndex)
            builder.addBytes(areaName)
            builder.addBytes(maxDeviceOrGroupCount)
            builder.addByte(areaMode)
            builder.addByte(areaOption)
            // The list entries are written after every fixed field, so variable-length data always
            // ends the packet.
            builder.addPackets(deviceOrGroupList)

            val packetBytes = builder.finish()
            return AreaConfigPacket(packetBytes)
        }

        /**
         * This is the short form of command 0x1F. Its payload stops after areaName, with no count,
         * mode, option or list.
         */
        fun createAreaName(
            connectionItem: GatewayConnection,
            areaIndex: Byte,
            areaName: ByteArray
        ): AreaConfigPacket {
            val builder = PacketBuilder()
            builder.addByte(0x01)
            builder.addBytes(connectionItem.accountName)
            builder.addBytes(connectionItem.accountPassword)

            builder.addByte(0x1F)
            val cursor = ByteCursor()
            cursor.advanceOne(areaIndex)
            cursor.advanceBy(areaName)
            val stateBytes = cursor.toBytes()
            builder.addBytes(stateBytes)

            // This also uses up one connection sequence per build, the same as createAreaConfig.
            val sequence = connectionItem.nextSequence()
            builder.addByte(sequence)

            builder.addByte(areaIndex)
            builder.addBytes(areaName)

            val packetBytes = builder.finish()
            return AreaConfigPacket(packetBytes)
        }
    }
}
