/*
 * Builds a scene-trigger packet from a scene number and a flag. Its layout matches SceneSet except
 * for the byte 43 written after the password.
 */
package com.branotro.ilightsinv2.command2

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.protocol.PacketBuilder

class SceneTrigger(packetData: ByteArray) : ActionPacket(packetData) {

    init {
        val cursor = initBaseValues(packetData)

        initValues(packetData, cursor)
    }


    companion object Factory {

        fun create(connectionItem: GatewayConnection, sceneNum: Byte, flag: Byte): SceneTrigger {
            val builder = PacketBuilder()
            builder.addByte(1.toByte())
            builder.addBytes(connectionItem.accountName)
            builder.addBytes(connectionItem.accountPassword)
            builder.addByte(43.toByte())
            val cursor = ByteCursor()
            // The order here, sceneNum then flag, must match the order in which the two bytes are
            // appended after the sequence byte.
            cursor.advanceOne(sceneNum)
            cursor.advanceOne(flag)
            builder.addBytes(cursor.toBytes())
            builder.addByte(connectionItem.nextSequence())
            builder.addByte(sceneNum)
            builder.addByte(flag)

            return SceneTrigger(builder.finish())
        }
    }


}
