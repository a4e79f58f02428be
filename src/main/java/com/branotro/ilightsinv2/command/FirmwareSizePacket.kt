/*
 * Builds the packet that announces a size value (firmwareSize) for a factory ID, firmware ID and
 * device version. It uses command byte 0xC2 and follows the same layout as the data packet without
 * the block fields. The header holds a leading byte plus the account name and password. After it
 * come the cursor output of the fields, a sequence from the connection, the caller's sequence and
 * the raw fields. Each build consumes one connectionItem.nextSequence() value.
 */
package com.branotro.ilightsinv2.command

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.protocol.PacketBuilder

class FirmwareSizePacket internal constructor(packetData: ByteArray) :
    ActionPacket(packetData) {
    init {
        // The init block parses the finished bytes, with initBaseValues evaluated before
        // initValues receives its result.
        initValues(packetData, initBaseValues(packetData))
    }

    companion object {
        fun createFirmwareSize(
            connectionItem: GatewayConnection,
            sequence: Byte,
            factoryID: ByteArray,
            firmwareID: ByteArray,
            deviceVersion: ByteArray,
            firmwareSize: ByteArray
        ): FirmwareSizePacket {
            val builder = PacketBuilder()
            builder.addByte(0x04.toByte())
            builder.addBytes(connectionItem.accountName)
            builder.addBytes(connectionItem.accountPassword)

            builder.addByte(0xC2.toByte())
            // The cursor's field order (sequence, factoryID, firmwareID, deviceVersion,
            // firmwareSize) must match the raw copy written below.
            val cursor = ByteCursor()
            cursor.advanceOne(sequence)
            cursor.advanceBy(factoryID)
            cursor.advanceBy(firmwareID)
            cursor.advanceBy(deviceVersion)
            cursor.advanceBy(firmwareSize)
            val stateBytes = cursor.toBytes()
            builder.addBytes(stateBytes)

            // The connection's sequence sits before the caller's sequence byte, so the packet
            // carries two distinct sequence values.
            val sequence2 = connectionItem.nextSequence()
            builder.addByte(sequence2)

            builder.addByte(sequence)
            builder.addBytes(factoryID)
            builder.addBytes(firmwareID)
            builder.addBytes(deviceVersion)
            builder.addBytes(firmwareSize)

            val packetBytes = builder.finish()
            return FirmwareSizePacket(packetBytes)
        }
    }
}
