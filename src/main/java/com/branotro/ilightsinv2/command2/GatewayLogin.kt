package com.branotro.ilightsinv2.command2

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.protocol.PacketBuilder

/**
 * Gateway login packet; the body is an account number followed by a status byte.
 */
class GatewayLogin(packetData: ByteArray) : ActionPacket(packetData) {

    init {
        val cursor = initBaseValues(packetData)

        initValues(packetData, cursor)
    }


    companion object Factory {

        /**
         * No connection is used, so loginArg is written where create writes the
         * sequence, and it is kept out of the cursor.
         */
        fun createFromCredentials(account: ByteArray, password: ByteArray, loginArg: Byte,
                                  accountNumber: Byte, onStatus: Byte): GatewayLogin {
            val builder = PacketBuilder()
            builder.addByte(1.toByte())
            builder.addBytes(account)
            builder.addBytes(password)
            // Command byte 49 is the same in both factories.
            builder.addByte(49.toByte())
            val cursor = ByteCursor()
            cursor.advanceOne(accountNumber)
            cursor.advanceOne(onStatus)
            builder.addBytes(cursor.toBytes())
            builder.addByte(loginArg)
            builder.addByte(accountNumber)
            builder.addByte(onStatus)

            return GatewayLogin(builder.finish())
        }

        fun create(gatewayConnectionItem: GatewayConnection, loginArg: Byte): GatewayLogin {
            val builder = PacketBuilder()
            builder.addByte(1.toByte())
            builder.addBytes(gatewayConnectionItem.accountName)
            builder.addBytes(gatewayConnectionItem.accountPassword)
            builder.addByte(49.toByte())
            val cursor = ByteCursor()
            // The account number comes from the connection here; in create, loginArg
            // fills the status position that onStatus fills in the other factory.
            cursor.advanceOne(gatewayConnectionItem.accountNum)
            cursor.advanceOne(loginArg)
            builder.addBytes(cursor.toBytes())
            // The sequence is written after the cursor bytes and before the body, as in the other
            // connection-based packets.
            builder.addByte(gatewayConnectionItem.nextSequence())
            builder.addByte(gatewayConnectionItem.accountNum)
            builder.addByte(loginArg)

            return GatewayLogin(builder.finish())
        }
    }


}
