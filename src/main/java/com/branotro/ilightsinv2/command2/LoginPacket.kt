/*
 * Builds a command 0x36 packet from an account, a password and three single bytes. The create
 * wrapper takes account and password from the connection and a sequence from nextSequence().
 * createLogin can be called directly with arbitrary account and password arrays, and it never
 * touches the connection.
 */
package com.branotro.ilightsinv2.command2

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.protocol.PacketBuilder

class LoginPacket internal constructor(packetData: ByteArray) :
    ActionPacket(packetData) {
    init {
        initValues(packetData, initBaseValues(packetData))
    }

    companion object FACTORY {
        fun create(
            connectionItem: GatewayConnection,
            type: Byte,
            firstPart: Byte
        ): LoginPacket {
            // The connection's next sequence fills createLogin's type slot, the caller's type
            // fills firstPart, and the caller's firstPart fills secondPart. The arguments are
            // positional, so their order decides which byte goes where.
            var result = createLogin(
                connectionItem.accountName,
                connectionItem.accountPassword,
                connectionItem.nextSequence(),
                type,
                firstPart
            )

            return result
        }

        /**
         * After the cursor output of firstPart and secondPart come three single bytes: type, then
         * firstPart, then secondPart.
         */
        fun createLogin(
            account: ByteArray,
            password: ByteArray,
            type: Byte,
            firstPart: Byte,
            secondPart: Byte
        ): LoginPacket {
            val builder = PacketBuilder()
            builder.addByte(0x01)
            builder.addBytes(account)
            builder.addBytes(password)

            builder.addByte(0x36)
            val cursor = ByteCursor()
            cursor.advanceOne(firstPart)
            cursor.advanceOne(secondPart)
            val stateBytes = cursor.toBytes()
            builder.addBytes(stateBytes)

            // type is written in the position where the other packets place the connection
            // sequence.
            builder.addByte(type)
            builder.addByte(firstPart)
            builder.addByte(secondPart)

            val packetBytes = builder.finish()
            return LoginPacket(packetBytes)
        }
    }
}
