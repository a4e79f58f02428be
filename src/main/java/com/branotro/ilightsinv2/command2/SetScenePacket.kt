/*
 * Builds packets marked with the fixed byte 26 that carry a scene. The longer create sends an id,
 * a name, a one-byte device count and a list of scene devices; the shorter overload sends only the
 * id and name. In both, each field goes to the cursor first and is then appended after the
 * sequence byte in the same order.
 */
package com.branotro.ilightsinv2.command2

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.g.message.SceneDevice
import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.protocol.PacketBuilder

class SetScenePacket(packetData: ByteArray) :
    ActionPacket(packetData) {
    companion object FACTORY {
        fun create(
            connectionItem: GatewayConnection,
            sceneId: Byte,
            sceneName: ByteArray,
            sceneDeviceCount: Byte,
            sceneDeviceList: List<SceneDevice>
        ): SetScenePacket {
            val builder = PacketBuilder()
            builder.addByte(1)
            builder.addBytes(connectionItem.accountName)
            builder.addBytes(connectionItem.accountPassword)
            builder.addByte(26)

            val commandCursor = ByteCursor()
            commandCursor.advanceOne(sceneId)
            commandCursor.advanceBy(sceneName)
            // sceneDeviceCount is taken from the caller, not computed from sceneDeviceList.size,
            // so the caller keeps the two in agreement.
            commandCursor.advanceOne(sceneDeviceCount)
            commandCursor.advanceByList(sceneDeviceList)
            builder.addBytes(commandCursor.toBytes())
            builder.addByte(connectionItem.nextSequence())
            builder.addByte(sceneId)
            builder.addBytes(sceneName)
            builder.addByte(sceneDeviceCount)
            // addPackets writes the list after the count, matching the advanceByList call on the
            // cursor.
            builder.addPackets(sceneDeviceList)

            val packetData = builder.finish()
            return SetScenePacket(packetData)
        }

        fun create(
            connectionItem: GatewayConnection,
            sceneId: Byte,
            sceneName: ByteArray
        ): SetScenePacket {
            val builder = PacketBuilder()
            builder.addByte(1)
            builder.addBytes(connectionItem.accountName)
            builder.addBytes(connectionItem.accountPassword)
            builder.addByte(26)

            val commandCursor = ByteCursor()
            // Only the id and name are sent, with the same byte 26 as the full overload.
            commandCursor.advanceOne(sceneId)
            commandCursor.advanceBy(sceneName)
            builder.addBytes(commandCursor.toBytes())
            builder.addByte(connectionItem.nextSequence())
            builder.addByte(sceneId)
            builder.addBytes(sceneName)

            val packetData = builder.finish()
            return SetScenePacket(packetData)
        }
    }

    init {
        initValues(packetData, initBaseValues(packetData))
    }

}
