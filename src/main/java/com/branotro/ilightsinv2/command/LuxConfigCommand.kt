/*
 * Builds gateway configuration packets for one device endpoint. The long form carries five caller
 * arrays and the short form carries a single value byte. Both factories write the same header, a
 * body gathered through a ByteCursor, a sequence number from the connection, and then the body a
 * second time directly into the PacketBuilder. The two forms share a body prefix of address,
 * endpoint, CommandConstants.sixthCode and the bytes 0x61, 1, 0, 1, 0, 0x0D, and they differ from
 * the byte after 0x0D onward.
 */
package com.branotro.ilightsinv2.command

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.g.constants.CommandConstants
import com.branotro.ilightsinv2.protocol.PacketBuilder
import com.branotro.ilightsinv2.util.ByteBuffers

class LuxConfigCommand(packetData: ByteArray) : ActionPacket(packetData) {

    companion object Factory {

        /**
         * After the shared prefix the body holds 0, 0, 1, then OnLuxValue, OffLuxValue, WLuxValue,
         * CLuxValue and keepTime in that order. Array lengths are not checked, so with 2-byte
         * arrays this tail is 3 + 5 × 2 = 13 bytes, and a wrong-sized array shifts every later
         * field.
         */
        fun createLuxConfig(connectionItem: GatewayConnection, deviceAddress: ByteArray, endPoint: Byte,
                            OnLuxValue: ByteArray, OffLuxValue: ByteArray, WLuxValue: ByteArray,
                            CLuxValue: ByteArray, keepTime: ByteArray): LuxConfigCommand {
            val builder = PacketBuilder()
            builder.addByte(4)
            builder.addBytes(connectionItem.accountName)
            builder.addBytes(connectionItem.accountPassword)
            builder.addByte(1)
            val subBuilder = ByteCursor()
            subBuilder.advanceBy(deviceAddress)
            subBuilder.advanceOne(endPoint)
            val clusterId = CommandConstants.sixthCode
            subBuilder.advanceBy(clusterId)
            subBuilder.advanceOne(0x61)
            subBuilder.advanceOne(1)
            subBuilder.advanceOne(0)
            subBuilder.advanceOne(1)
            subBuilder.advanceOne(0)
            subBuilder.advanceOne(0x0D)
            subBuilder.advanceOne(0)
            subBuilder.advanceOne(0)
            subBuilder.advanceOne(1)
            subBuilder.advanceBy(OnLuxValue)
            subBuilder.advanceBy(OffLuxValue)
            subBuilder.advanceBy(WLuxValue)
            subBuilder.advanceBy(CLuxValue)
            subBuilder.advanceBy(keepTime)
            builder.addBytes(subBuilder.toBytes())
            // Everything written after the sequence number repeats the ByteCursor body above byte
            // for byte, so edits must be made to both sequences.
            builder.addByte(connectionItem.nextSequence())
            builder.addBytes(deviceAddress)
            builder.addByte(endPoint)
            val commandClusterId = CommandConstants.sixthCode
            builder.addBytes(commandClusterId)
            builder.addByte(0x61)
            builder.addByte(1)
            builder.addByte(0)
            builder.addByte(1)
            builder.addByte(0)
            builder.addByte(0x0D)
            builder.addByte(0)
            builder.addByte(0)
            builder.addByte(1)
            builder.addBytes(OnLuxValue)
            builder.addBytes(OffLuxValue)
            builder.addBytes(WLuxValue)
            builder.addBytes(CLuxValue)
            builder.addBytes(keepTime)
            val bytes = builder.finish()
            return LuxConfigCommand(bytes)
        }


        /**
         * After the shared prefix the body holds 1, value, 0 and then ByteBuffers.tenBytes. The
         * byte after 0x0D is 1 here but 0 in createLuxConfig.
         */
        fun createShortLuxConfig(connectionItem: GatewayConnection, deviceAddress: ByteArray, endPoint: Byte,
                                 value: Byte): LuxConfigCommand {
            val tenBytes = ByteBuffers.tenBytes
            val builder = PacketBuilder()
            builder.addByte(4)
            builder.addBytes(connectionItem.accountName)
            builder.addBytes(connectionItem.accountPassword)
            builder.addByte(1)
            val subBuilder = ByteCursor()
            subBuilder.advanceBy(deviceAddress)
            subBuilder.advanceOne(endPoint)
            val clusterId = CommandConstants.sixthCode
            subBuilder.advanceBy(clusterId)
            subBuilder.advanceOne(0x61)
            subBuilder.advanceOne(1)
            subBuilder.advanceOne(0)
            subBuilder.advanceOne(1)
            subBuilder.advanceOne(0)
            subBuilder.advanceOne(0x0D)
            subBuilder.advanceOne(1)
            subBuilder.advanceOne(value)
            subBuilder.advanceOne(0)
            val trailer = ByteBuffers.tenBytes
            subBuilder.advanceBy(trailer)
            builder.addBytes(subBuilder.toBytes())
            builder.addByte(connectionItem.nextSequence())
            builder.addBytes(deviceAddress)
            builder.addByte(endPoint)
            val commandClusterId = CommandConstants.sixthCode
            builder.addBytes(commandClusterId)
            builder.addByte(0x61)
            builder.addByte(1)
            builder.addByte(0)
            builder.addByte(1)
            builder.addByte(0)
            builder.addByte(0x0D)
            builder.addByte(1)
            builder.addByte(value)
            builder.addByte(0)
            val trailer2 = ByteBuffers.tenBytes
            builder.addBytes(trailer2)
            val bytes = builder.finish()
            return LuxConfigCommand(bytes)
        }
    }

    init {
        // Runs after the ActionPacket constructor and passes the result of initBaseValues as the
        // content argument of initValues.
        initValues(packetData, initBaseValues(packetData))
    }
}
