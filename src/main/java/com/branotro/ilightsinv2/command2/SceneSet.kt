/*
 * Builds a scene-set packet from a scene number and a flag, using a connection's credentials and
 * sequence byte. Its layout matches SceneTrigger byte for byte, except that the byte after the
 * password is 32 here instead of 43.
 */
package com.branotro.ilightsinv2.command2

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.protocol.PacketBuilder

class SceneSet(packetData: ByteArray) : ActionPacket(packetData) {

    init {
        val cursor = initBaseValues(packetData)

        initValues(packetData, cursor)
    }


    companion object Factory {

        fun create(connectionItem: GatewayConnection, sceneNum: Byte, flag: Byte): SceneSet {
            val builder = PacketBuilder()
            builder.addByte(1.toByte())
            builder.addBytes(connectionItem.accountName)
            builder.addBytes(connectionItem.accountPassword)
            builder.addByte(32.toByte())
            val cursor = ByteCursor()
            // The cursor takes sceneNum and then flag, the same order used for the two payload
            // bytes that follow the sequence byte.
            cursor.advanceOne(sceneNum)
            cursor.advanceOne(flag)
            builder.addBytes(cursor.toBytes())
            builder.addByte(connectionItem.nextSequence())
            builder.addByte(sceneNum)
            builder.addByte(flag)

            return SceneSet(builder.finish())
        }
    }


}
