/*
 * Builds the gateway command that deletes one stored scene by its number; the gateway answers
 * under the same code 0x1C with the deleted number, and PacketHandleHelper.onSceneDeleted then
 * removes that scene's rows. create writes the header from the connection, writes the value
 * through a ByteCursor and again after a fresh sequence, and the constructor parses the result.
 */
package com.branotro.ilightsinv2.command2

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.protocol.PacketBuilder

/**
 * Command 0x1C, delete scene: one value byte, the scene number.
 */
class DeleteScenePacket internal constructor(packetData: ByteArray) :
    ActionPacket(packetData) {
    init {
        // Parses the finished bytes; initBaseValues' result is initValues' second argument, so the
        // calls keep this order.
        initValues(packetData, initBaseValues(packetData))
    }

    companion object FACTORY {
        /**
         * Layout: kind 0x01, account, password, 0x1C, cursor output, connection sequence, value.
         */
        fun create(
            connectionItem: GatewayConnection,
            value: Byte
        ): DeleteScenePacket {
            val builder = PacketBuilder()
            builder.addByte(0x01)
            builder.addBytes(connectionItem.accountName)
            builder.addBytes(connectionItem.accountPassword)

            builder.addByte(0x1C)
            // The value goes through the cursor and is repeated after the sequence.
            val cursor = ByteCursor()
            cursor.advanceOne(value)
            val stateBytes = cursor.toBytes()
            builder.addBytes(stateBytes)

            // One new connection sequence per packet.
            val sequence = connectionItem.nextSequence()
            builder.addByte(sequence)

            builder.addByte(value)

            val packetBytes = builder.finish()
            return DeleteScenePacket(packetBytes)
        }
    }
}
