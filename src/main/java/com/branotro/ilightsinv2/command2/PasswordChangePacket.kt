/*
 * Builds a command 0x32 packet carrying a caller sequence byte and a new password array. The
 * header still carries the connection's current account name and password. It is followed by the
 * cursor output of both fields, the connection's own sequence, then the caller's sequence and the
 * new password.
 */
package com.branotro.ilightsinv2.command2

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.protocol.PacketBuilder

class PasswordChangePacket internal constructor(packetData: ByteArray) :
    ActionPacket(packetData) {
    init {
        initValues(packetData, initBaseValues(packetData))
    }

    companion object FACTORY {
        fun createPasswordChange(
            connectionItem: GatewayConnection,
            sequence: Byte,
            newPassword: ByteArray
        ): PasswordChangePacket {
            val builder = PacketBuilder()
            builder.addByte(0x01)
            builder.addBytes(connectionItem.accountName)
            builder.addBytes(connectionItem.accountPassword)

            builder.addByte(0x32)
            val cursor = ByteCursor()
            // The caller's sequence is written twice: once inside the cursor section and once
            // right after the connection's sequence.
            cursor.advanceOne(sequence)
            cursor.advanceBy(newPassword)
            val stateBytes = cursor.toBytes()
            builder.addBytes(stateBytes)

            // sequence2 from the connection and the caller's sequence are separate values in
            // separate positions.
            val sequence2 = connectionItem.nextSequence()
            builder.addByte(sequence2)

            builder.addByte(sequence)
            builder.addBytes(newPassword)

            val packetBytes = builder.finish()
            return PasswordChangePacket(packetBytes)
        }
    }
}
