/*
 * Builds the packet that sends one block of bytes (readData), with its start position and length,
 * for a given factory ID, firmware ID and device version. The bytes are assembled by PacketBuilder
 * and wrapped in FirmwareDataPacket. The layout is a fixed leading byte, the connection's account
 * name and password, command byte 0xC4, the ByteCursor output of the block fields, a sequence byte
 * from the connection, and then the same fields again in raw order. Each call to
 * createFirmwareData draws one value from connectionItem.nextSequence().
 */
package com.branotro.ilightsinv2.command

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.protocol.PacketBuilder

class FirmwareDataPacket internal constructor(packetData: ByteArray) :
    ActionPacket(packetData) {
    //升级数据
    init {
        // initBaseValues runs first, because its result is an argument to initValues, and both
        // read the same finished byte array.
        initValues(packetData, initBaseValues(packetData))
    }

    companion object {
        fun createFirmwareData(
            connectionItem: GatewayConnection,
            sequence: Byte,
            factoryID: ByteArray,
            firmwareID: ByteArray,
            deviceVersion: ByteArray,
            startPosition: ByteArray,
            readLength: Byte,
            readData: ByteArray
        ): FirmwareDataPacket {
            val builder = PacketBuilder()
            builder.addByte(0x04.toByte())
            builder.addBytes(connectionItem.accountName)
            builder.addBytes(connectionItem.accountPassword)

            builder.addByte(0xC4.toByte())
            // The cursor takes the same fields, in the same order, as the raw copy written after
            // the two sequence bytes. Its output lands in the packet before that copy.
            val cursor = ByteCursor()
            cursor.advanceOne(sequence)
            cursor.advanceBy(factoryID)
            cursor.advanceBy(firmwareID)
            cursor.advanceBy(deviceVersion)
            cursor.advanceBy(startPosition)
            cursor.advanceOne(readLength)
            cursor.advanceBy(readData)
            val stateBytes = cursor.toBytes()
            builder.addBytes(stateBytes)

            // sequence2 comes from the connection and is separate from the caller's sequence. The
            // connection's byte is written first and the caller's byte immediately after it.
            val sequence2 = connectionItem.nextSequence()
            builder.addByte(sequence2)

            builder.addByte(sequence)

            builder.addBytes(factoryID)
            builder.addBytes(firmwareID)
            builder.addBytes(deviceVersion)
            builder.addBytes(startPosition)
            builder.addByte(readLength)
            builder.addBytes(readData)

            // finish() produces the full byte array, and the constructor's init block then parses
            // it.
            val packetBytes = builder.finish()
            return FirmwareDataPacket(packetBytes)
        }
    }
}
