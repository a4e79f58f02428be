/*
 * Builds a command 0x25 packet that links a controlling device, a sub-control device, a light, a
 * light sensor and a microwave sensor, each as a type byte followed by an address array.
 * createSceneBind writes every field. createSceneBindSelf fixes the control type and light type
 * and maps four addresses onto the address slots. The layout is a leading byte 0x01 with account
 * name and password, the cursor output of all fields, one connection sequence byte, and then the
 * fields again in the same order.
 */
package com.branotro.ilightsinv2.command2

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.protocol.PacketBuilder
import com.branotro.ilightsinv2.util.ByteUtils

class SceneBindPacket internal constructor(packetData: ByteArray) :
    ActionPacket(packetData) {
    init {
        initValues(packetData, initBaseValues(packetData))
    }

    companion object {
        /**
         * Every address is an unframed byte array, so the caller must supply the lengths the
         * receiver expects; a wrong length shifts every later field.
         */
        fun createSceneBind(
            connectionItem: GatewayConnection,
            bindIndex: Int,
            bindControlType: Byte,
            bindControlDeviceAddress: ByteArray,
            subControlType: Byte,
            subControlDeviceAddress: ByteArray,
            subIndex: Int,
            lightType: Byte,
            lightAddress: ByteArray,
            lightSensorType: Byte,
            lightSensorAddress: ByteArray,
            microwaveSensorType: Byte,
            microwaveSensorAddress: ByteArray,
            microwaveSensorSetting: Byte
        ): SceneBindPacket {
            // Both indices are truncated to their low 8 bits. For example, a bindIndex of 257 is
            // written as 1.
            val bindIndexValue = bindIndex.toByte()
            val subIndexValue = subIndex.toByte()

            val builder = PacketBuilder()
            builder.addByte(0x01)
            builder.addBytes(connectionItem.accountName)
            builder.addBytes(connectionItem.accountPassword)

            builder.addByte(0x25)
            // The cursor and the raw copy below list the thirteen fields in identical order, so
            // any field added here must also be added there in the same place.
            val cursor = ByteCursor()
            cursor.advanceOne(bindIndexValue)
            cursor.advanceOne(bindControlType)
            cursor.advanceBy(bindControlDeviceAddress)
            cursor.advanceOne(subControlType)
            cursor.advanceBy(subControlDeviceAddress)
            cursor.advanceOne(subIndexValue)
            cursor.advanceOne(lightType)
            cursor.advanceBy(lightAddress)
            cursor.advanceOne(lightSensorType)
            cursor.advanceBy(lightSensorAddress)
            cursor.advanceOne(microwaveSensorType)
            cursor.advanceBy(microwaveSensorAddress)
            cursor.advanceOne(microwaveSensorSetting)
            val stateBytes = cursor.toBytes()
            builder.addBytes(stateBytes)

            // One connection sequence is consumed per packet, written between the cursor section
            // and the raw fields.
            val sequence = connectionItem.nextSequence()
            builder.addByte(sequence)

            builder.addByte(bindIndexValue)
            builder.addByte(bindControlType)
            builder.addBytes(bindControlDeviceAddress)
            builder.addByte(subControlType)
            builder.addBytes(subControlDeviceAddress)
            builder.addByte(subIndexValue)
            builder.addByte(lightType)
            builder.addBytes(lightAddress)
            builder.addByte(lightSensorType)
            builder.addBytes(lightSensorAddress)
            builder.addByte(microwaveSensorType)
            builder.addBytes(microwaveSensorAddress)
            builder.addByte(microwaveSensorSetting)

            val packetBytes = builder.finish()
            return SceneBindPacket(packetBytes)
        }

        // Binds the device itself (control type 2, light type 0) to four light addresses
        fun createSceneBindSelf(
            connectionItem: GatewayConnection,
            bindIndex: Int,
            selfAddress: ByteArray,
            subControlType: Byte,
            light1Address: ByteArray,
            subIndex: Byte,
            light2Address: ByteArray,
            lightSensorType: Byte,
            light3Address: ByteArray,
            microwaveSensorType: Byte,
            light4Address: ByteArray,
            microwaveSensorSetting: Byte
        ): SceneBindPacket {
            // Slot mapping: selfAddress becomes bindControlDeviceAddress, and light1Address to
            // light4Address fill the sub-control, light, light-sensor and microwave-sensor address
            // slots. subIndex passes through ByteUtils.unsignedByte to become an Int, which
            // createSceneBind then truncates back with toByte.
            return createSceneBind(
                connectionItem,
                bindIndex.toInt(),
                2.toByte(),
                selfAddress,
                subControlType,
                light1Address,
                ByteUtils.unsignedByte(subIndex),
                0.toByte(),
                light2Address,
                lightSensorType,
                light3Address,
                microwaveSensorType,
                light4Address,
                microwaveSensorSetting
            )
        }
    }
}
