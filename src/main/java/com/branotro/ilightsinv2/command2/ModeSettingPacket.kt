/*
 * Builds a command 0x21 packet carrying one mode byte. The usual header is a leading byte 0x01
 * plus the account name and password. It is followed by the cursor output of the mode, one
 * connection sequence byte and the mode again.
 */
package com.branotro.ilightsinv2.command2

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.protocol.PacketBuilder

class ModeSettingPacket internal constructor(packetData: ByteArray) :
    ActionPacket(packetData) {
    init {
        initValues(packetData, initBaseValues(packetData))
    }

    companion object FACTORY {
        /**
         * Each call uses one nextSequence() value, and the same mode byte appears both in the
         * cursor section and after the sequence.
         */
        fun createDeleteArea(
            connectionItem: GatewayConnection,
            mode: Byte
        ): ModeSettingPacket {
            val builder = PacketBuilder()
            builder.addByte(0x01)
            builder.addBytes(connectionItem.accountName)
            builder.addBytes(connectionItem.accountPassword)

            builder.addByte(0x21)
            val cursor = ByteCursor()
            cursor.advanceOne(mode)
            val stateBytes = cursor.toBytes()
            builder.addBytes(stateBytes)

            val sequence = connectionItem.nextSequence()
            builder.addByte(sequence)
            builder.addByte(mode)

            val packetBytes = builder.finish()
            return ModeSettingPacket(packetBytes)
        }
    }
}
