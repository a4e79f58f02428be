/*
 * Builds a password packet from raw account and password bytes, with no connection and so no
 * sequence number. The caller's flag takes the byte after the empty cursor.
 */
package com.branotro.ilightsinv2.command2

import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.protocol.PacketBuilder

class PasswordChange(packetData: ByteArray) : ActionPacket(packetData) {

    init {
        val cursor = initBaseValues(packetData)

        initValues(packetData, cursor)
    }


    companion object Factory {

        fun build(account: ByteArray, password: ByteArray, flag: Byte): PasswordChange {
            val builder = PacketBuilder()
            builder.addByte(1.toByte())
            builder.addBytes(account)
            builder.addBytes(password)
            builder.addByte(120.toByte())
            // The cursor is fed nothing, so no payload fields follow the flag byte.
            builder.addBytes(ByteCursor().toBytes())
            builder.addByte(flag)

            return PasswordChange(builder.finish())
        }
    }


}
