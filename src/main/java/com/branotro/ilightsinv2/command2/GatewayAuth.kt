/*
 * Builds the same auth packet in two ways: from raw credentials, or from a GatewayConnection. Both
 * write the byte 17, then a cursor fed the account number and auth state, then one byte, then
 * those two values again. They differ only in the byte after the cursor, and the class also
 * replaces the inherited getLENGTH_MAX value.
 */
package com.branotro.ilightsinv2.command2

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.protocol.PacketBuilder

class GatewayAuth(packetData: ByteArray) : ActionPacket(packetData) {

    /**
     * Returns 2 in place of the inherited value. No other class in this package overrides it.
     */
    override fun getLENGTH_MAX(): Int = 2

    init {
        val cursor = initBaseValues(packetData)

        initValues(packetData, cursor)
    }


    companion object Factory {

        /**
         * No connection is read here, so no sequence number is drawn. The accountType argument
         * fills the slot where createFromConnection writes the sequence byte.
         */
        fun createFromCredentials(account: ByteArray, password: ByteArray, accountType: Byte,
                                  accountNumber: Byte, authState: Byte): GatewayAuth {
            val builder = PacketBuilder()
            builder.addByte(1.toByte())
            builder.addBytes(account)
            builder.addBytes(password)
            builder.addByte(17.toByte())
            val cursor = ByteCursor()
            // The cursor must be fed accountNumber before authState, matching the order in which
            // the two bytes are appended below.
            cursor.advanceOne(accountNumber)
            cursor.advanceOne(authState)
            builder.addBytes(cursor.toBytes())
            builder.addByte(accountType)
            builder.addByte(accountNumber)
            builder.addByte(authState)

            return GatewayAuth(builder.finish())
        }

        fun createFromConnection(gatewayConnectionItem: GatewayConnection, accountNumber: Byte, authState: Byte): GatewayAuth {
            val builder = PacketBuilder()
            builder.addByte(1.toByte())
            builder.addBytes(gatewayConnectionItem.accountName)
            builder.addBytes(gatewayConnectionItem.accountPassword)
            builder.addByte(17.toByte())
            val cursor = ByteCursor()
            cursor.advanceOne(accountNumber)
            cursor.advanceOne(authState)
            builder.addBytes(cursor.toBytes())
            // nextSequence is called once for each packet built by this factory.
            builder.addByte(gatewayConnectionItem.nextSequence())
            builder.addByte(accountNumber)
            builder.addByte(authState)

            return GatewayAuth(builder.finish())
        }
    }


}
