/*
 * Builds a login packet that carries a utcTime byte array after the byte 80. The time bytes are
 * first fed to a cursor whose bytes come before one slot byte, and then the time bytes are
 * appended unchanged.
 */
package com.branotro.ilightsinv2.command2

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.protocol.PacketBuilder

class LoginRequest(packetData: ByteArray) : ActionPacket(packetData) {

    init {
        val cursor = initBaseValues(packetData)

        initValues(packetData, cursor)
    }


    companion object Factory {

        /** Generates a LoginRequest from the given account and password. */
        fun create(account: ByteArray, password: ByteArray, loginType: Byte, utcTime: ByteArray): LoginRequest {
            val builder = PacketBuilder()
            builder.addByte(1.toByte())
            builder.addBytes(account)
            builder.addBytes(password)
            builder.addByte(80.toByte())
            val cursor = ByteCursor()
            // The time array is fed to the cursor whole. The same array is appended after the slot
            // byte, so both must see the same contents.
            cursor.advanceBy(utcTime)
            builder.addBytes(cursor.toBytes())
            // In this factory the caller's loginType fills the slot that createFromConnection
            // fills with the connection's sequence byte.
            builder.addByte(loginType)
            builder.addBytes(utcTime)

            return LoginRequest(builder.finish())
        }

        /** Generates a LoginRequest using the credentials of the given connection.
         * @param connectionItem: The connection whose account and password are sent */
        fun createFromConnection(connectionItem: GatewayConnection, utcTime: ByteArray): LoginRequest {
            val builder = PacketBuilder()
            builder.addByte(1.toByte())
            builder.addBytes(connectionItem.accountName)
            builder.addBytes(connectionItem.accountPassword)
            builder.addByte(80.toByte())
            val cursor = ByteCursor()
            cursor.advanceBy(utcTime)
            builder.addBytes(cursor.toBytes())
            // Each call draws one sequence byte from the connection.
            builder.addByte(connectionItem.nextSequence())
            builder.addBytes(utcTime)

            return LoginRequest(builder.finish())
        }
    }


}
