/*
 * Builds packets for command byte 0x2A through three create overloads. Every overload writes the
 * fixed lead byte and the connection's account name and password, then the fields as a ByteCursor
 * block, then a sequence byte from the connection, then the fields again in the same order. They
 * differ in what follows the device address and channel: the first sends an on/off flag with zero
 * bytes and ByteBuffers.twoBytes fillers; the second sends five setting bytes and a maxLightAd
 * array between two twoBytes fillers; the third sends six setting bytes, a sensorRunNum array and
 * a ByteBuffers.threeBytes filler. Only the first overload puts 0x01 right after channel; the
 * other two put 0x00, 0x00, 0x01 there.
 */
package com.branotro.ilightsinv2.command

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.protocol.PacketBuilder
import com.branotro.ilightsinv2.util.ByteBuffers

class SetSensorConfigCommand(packetData: ByteArray) : ActionPacket(packetData) {
    init {
        // initBaseValues is evaluated before initValues because its result is passed to it.
        initValues(packetData, initBaseValues(packetData))
    }

    companion object Factory {
        /**
         * Sends only an on/off flag: after channel come 0x01, the flag byte, six zero bytes, then
         * ByteBuffers.twoBytes three times, with nothing else taken from the caller.
         */
        fun create(
            connectionItem: GatewayConnection,
            deviceAddress: ByteArray,
            channel: Byte,
            enabled: Boolean,
        ): SetSensorConfigCommand {
            val packetBuilder = PacketBuilder()
            packetBuilder.addByte(0x04.toByte())
            packetBuilder.addBytes(connectionItem.accountName)
            packetBuilder.addBytes(connectionItem.accountPassword)
            packetBuilder.addByte(0x2A.toByte())

            val contentBytes = ByteCursor()
            contentBytes.advanceBy(deviceAddress)
            contentBytes.advanceOne(channel)
            contentBytes.advanceOne(0x01.toByte())
            // true becomes 0x01 and false 0x00; the same mapping is repeated in the second copy
            // after the sequence byte.
            contentBytes.advanceOne(if (enabled) 0x01.toByte() else 0x00.toByte())
            // Six zero bytes follow the flag here, and the second copy must write the same number,
            // or the two copies differ in length.
            contentBytes.advanceOne(0x00.toByte())
            contentBytes.advanceOne(0x00.toByte())
            contentBytes.advanceOne(0x00.toByte())
            contentBytes.advanceOne(0x00.toByte())
            contentBytes.advanceOne(0x00.toByte())
            contentBytes.advanceOne(0x00.toByte())
            // twoBytes is written three times as filler, so the tail is three times its length;
            // for example, 3 × 2 = 6 bytes if it holds 2 bytes.
            contentBytes.advanceBy(ByteBuffers.twoBytes)
            contentBytes.advanceBy(ByteBuffers.twoBytes)
            contentBytes.advanceBy(ByteBuffers.twoBytes)

            packetBuilder.addBytes(contentBytes.toBytes())
            // One sequence value per create, between the cursor block and the repeated fields, as
            // in every overload here.
            packetBuilder.addByte(connectionItem.nextSequence())
            packetBuilder.addBytes(deviceAddress)
            packetBuilder.addByte(channel)
            packetBuilder.addByte(0x01.toByte())
            packetBuilder.addByte(if (enabled) 0x01.toByte() else 0x00.toByte())
            packetBuilder.addByte(0x00.toByte())
            packetBuilder.addByte(0x00.toByte())
            packetBuilder.addByte(0x00.toByte())
            packetBuilder.addByte(0x00.toByte())
            packetBuilder.addByte(0x00.toByte())
            packetBuilder.addByte(0x00.toByte())
            packetBuilder.addBytes(ByteBuffers.twoBytes)
            packetBuilder.addBytes(ByteBuffers.twoBytes)
            packetBuilder.addBytes(ByteBuffers.twoBytes)

            val packetData = packetBuilder.finish()
            return SetSensorConfigCommand(packetData)
        }

        /**
         * Sends five caller-supplied setting bytes after a 0x00, 0x00, 0x01 prefix, then
         * maxLightAd placed between two ByteBuffers.twoBytes fillers.
         */
        fun create(
            connectionItem: GatewayConnection,
            deviceAddress: ByteArray,
            channel: Byte,
            daylightEnabled: Byte,
            keepLightEnabled: Byte,
            daylightModeTime: Byte,
            masterEnabled: Byte,
            initBrightness: Byte,
            maxLightAd: ByteArray
        ): SetSensorConfigCommand {
            val packetBuilder = PacketBuilder()
            packetBuilder.addByte(0x04.toByte())
            packetBuilder.addBytes(connectionItem.accountName)
            packetBuilder.addBytes(connectionItem.accountPassword)
            packetBuilder.addByte(0x2A.toByte())

            val contentBytes = ByteCursor()
            contentBytes.advanceBy(deviceAddress)
            contentBytes.advanceOne(channel)
            // The prefix 0x00, 0x00, 0x01 is shared with the third overload; the toggle overload
            // puts 0x01 and its flag in these first slots.
            contentBytes.advanceOne(0x00.toByte())
            contentBytes.advanceOne(0x00.toByte())
            contentBytes.advanceOne(0x01.toByte())
            contentBytes.advanceOne(daylightEnabled)
            contentBytes.advanceOne(keepLightEnabled)
            contentBytes.advanceOne(daylightModeTime)
            contentBytes.advanceOne(masterEnabled)
            // The five setting bytes keep this exact order in both copies; swapping any of them
            // moves a value into another field's slot.
            contentBytes.advanceOne(initBrightness)
            contentBytes.advanceBy(ByteBuffers.twoBytes)
            // maxLightAd is written as given with no length check; for example, with a 2-byte
            // array and 2-byte fillers the tail after initBrightness is 2 + 2 + 2 = 6 bytes.
            contentBytes.advanceBy(maxLightAd)
            contentBytes.advanceBy(ByteBuffers.twoBytes)

            packetBuilder.addBytes(contentBytes.toBytes())
            // The sequence byte again separates the cursor block from the second copy.
            packetBuilder.addByte(connectionItem.nextSequence())
            packetBuilder.addBytes(deviceAddress)
            packetBuilder.addByte(channel)
            packetBuilder.addByte(0x00.toByte())
            packetBuilder.addByte(0x00.toByte())
            packetBuilder.addByte(0x01.toByte())
            packetBuilder.addByte(daylightEnabled)
            packetBuilder.addByte(keepLightEnabled)
            packetBuilder.addByte(daylightModeTime)
            packetBuilder.addByte(masterEnabled)
            packetBuilder.addByte(initBrightness)
            packetBuilder.addBytes(ByteBuffers.twoBytes)
            packetBuilder.addBytes(maxLightAd)
            packetBuilder.addBytes(ByteBuffers.twoBytes)

            val packetData = packetBuilder.finish()
            return SetSensorConfigCommand(packetData)
        }

        /**
         * Sends six caller-supplied setting bytes after the 0x00, 0x00, 0x01 prefix, adding
         * keepBrightness after initBrightness, then a sensorRunNum array and a
         * ByteBuffers.threeBytes filler.
         */
        fun create(
            connectionItem: GatewayConnection,
            deviceAddress: ByteArray,
            channel: Byte,
            daylightEnabled: Byte,
            keepLightEnabled: Byte,
            daylightModeTime: Byte,
            masterEnabled: Byte,
            initBrightness: Byte,
            keepBrightness: Byte,
            sensorRunNum: ByteArray
        ): SetSensorConfigCommand {
            val packetBuilder = PacketBuilder()
            packetBuilder.addByte(0x04.toByte())
            packetBuilder.addBytes(connectionItem.accountName)
            packetBuilder.addBytes(connectionItem.accountPassword)
            packetBuilder.addByte(0x2A.toByte())

            val contentBytes = ByteCursor()
            contentBytes.advanceBy(deviceAddress)
            contentBytes.advanceOne(channel)
            contentBytes.advanceOne(0x00.toByte())
            contentBytes.advanceOne(0x00.toByte())
            contentBytes.advanceOne(0x01.toByte())
            contentBytes.advanceOne(daylightEnabled)
            contentBytes.advanceOne(keepLightEnabled)
            contentBytes.advanceOne(daylightModeTime)
            contentBytes.advanceOne(masterEnabled)
            contentBytes.advanceOne(initBrightness)
            // keepBrightness takes the slot where the second overload starts its first twoBytes
            // filler, so the layouts of the two overloads split from here on.
            contentBytes.advanceOne(keepBrightness)
            contentBytes.advanceBy(sensorRunNum)
            // threeBytes closes the block here instead of twoBytes; for example, a 2-byte
            // sensorRunNum with a 3-byte filler gives 1 + 2 + 3 = 6 bytes after initBrightness.
            contentBytes.advanceBy(ByteBuffers.threeBytes)

            packetBuilder.addBytes(contentBytes.toBytes())
            // One sequence value per create, between the cursor block and the repeated fields.
            packetBuilder.addByte(connectionItem.nextSequence())
            packetBuilder.addBytes(deviceAddress)
            packetBuilder.addByte(channel)
            packetBuilder.addByte(0x00.toByte())
            packetBuilder.addByte(0x00.toByte())
            packetBuilder.addByte(0x01.toByte())
            packetBuilder.addByte(daylightEnabled)
            packetBuilder.addByte(keepLightEnabled)
            packetBuilder.addByte(daylightModeTime)
            packetBuilder.addByte(masterEnabled)
            packetBuilder.addByte(initBrightness)
            packetBuilder.addByte(keepBrightness)
            packetBuilder.addBytes(sensorRunNum)
            // Order here must match the cursor block exactly, ending with the threeBytes filler.
            packetBuilder.addBytes(ByteBuffers.threeBytes)

            val packetData = packetBuilder.finish()
            return SetSensorConfigCommand(packetData)
        }
    }

}
