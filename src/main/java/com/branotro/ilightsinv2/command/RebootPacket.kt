/*
 * Builds a command 0xC6 packet carrying a factory ID, firmware ID, device version and a
 * rebootDelay byte array. It shares the header of the other firmware packets: a leading byte plus
 * the connection's account name and password. The cursor output of the four fields follows, then
 * one connection sequence byte, then the four fields in raw form. One nextSequence() value is
 * consumed per build.
 */
package com.branotro.ilightsinv2.command

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.protocol.PacketBuilder

class RebootPacket internal constructor(packetData: ByteArray) : ActionPacket(
    packetData
) {
    init {
        initValues(packetData, initBaseValues(packetData))
    }

    companion object {
        fun createReboot(
            connectionItem: GatewayConnection,
            factoryID: ByteArray,
            firmwareID: ByteArray,
            deviceVersion: ByteArray,
            rebootDelay: ByteArray
        ): RebootPacket {
            val builder = PacketBuilder()
            builder.addByte(0x04.toByte())
            builder.addBytes(connectionItem.accountName)
            builder.addBytes(connectionItem.accountPassword)

            builder.addByte(0xC6.toByte())
            // rebootDelay is taken as raw bytes and appended as given, so its length and byte
            // order are entirely up to the caller.
            val cursor = ByteCursor()
            cursor.advanceBy(factoryID)
            cursor.advanceBy(firmwareID)
            cursor.advanceBy(deviceVersion)
            cursor.advanceBy(rebootDelay)
            val stateBytes = cursor.toBytes()
            builder.addBytes(stateBytes)

            // There is no caller sequence here, only the connection's, written once between the
            // cursor section and the raw fields.
            val sequence = connectionItem.nextSequence()
            builder.addByte(sequence)

            builder.addBytes(factoryID)
            builder.addBytes(firmwareID)
            builder.addBytes(deviceVersion)
            builder.addBytes(rebootDelay)

            val packetBytes = builder.finish()
            return RebootPacket(packetBytes)
        }
    }
}
