/*
 * Builds the packet that queries or reports against a factory ID, firmware ID and device version,
 * under command byte 0xC0. Unlike the data and size packets, it takes no caller sequence. The
 * cursor output holds just the three IDs, followed by one connection sequence byte and the three
 * IDs again. Each build still draws one value from connectionItem.nextSequence().
 */
package com.branotro.ilightsinv2.command

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.protocol.PacketBuilder

class FirmwareVersionPacket internal constructor(packetData: ByteArray) :
    ActionPacket(packetData) {
    init {
        initValues(packetData, initBaseValues(packetData))
    }

    companion object {
        fun createFirmwareVersion(
            connectionItem: GatewayConnection,
            factoryID: ByteArray,
            firmwareID: ByteArray,
            deviceVersion: ByteArray
        ): FirmwareVersionPacket {
            val builder = PacketBuilder()
            builder.addByte(0x04.toByte())
            builder.addBytes(connectionItem.accountName)
            builder.addBytes(connectionItem.accountPassword)

            builder.addByte(0xC0.toByte())
            // The cursor section holds the three IDs with no leading sequence byte, so it is
            // shorter than in the 0xC2 and 0xC4 packets.
            val cursor = ByteCursor()
            cursor.advanceBy(factoryID)
            cursor.advanceBy(firmwareID)
            cursor.advanceBy(deviceVersion)
            val stateBytes = cursor.toBytes()
            builder.addBytes(stateBytes)

            // This is the only sequence byte in this packet.
            val sequence2 = connectionItem.nextSequence()
            builder.addByte(sequence2)

            // The raw IDs repeat the cursor fields in the same order, so all three byte arrays are
            // written twice.
            builder.addBytes(factoryID)
            builder.addBytes(firmwareID)
            builder.addBytes(deviceVersion)

            val packetBytes = builder.finish()
            return FirmwareVersionPacket(packetBytes)
        }
    }
}
