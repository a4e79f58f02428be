/*
 * Builds a gateway packet that carries five device endpoints in one message: the device itself, a
 * scene, a light, a group and a sensor. Each endpoint is written as an address followed by its
 * endpoint byte. The create factory writes a fixed leading byte, the connection's account name and
 * password and the byte 0x24. Then come the five pairs gathered through a ByteCursor, a sequence
 * number from the connection, and the five pairs again in the same order.
 */
package com.branotro.ilightsinv2.command

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.protocol.PacketBuilder

class SceneBindCommand(packetData: ByteArray) : ActionPacket(packetData) {

    companion object factory {

        /**
         * The pair order is device, scene, light, self group, then microwave sensor, and it must
         * match in both copies. Address lengths are not checked, so with 2-byte addresses each
         * copy of the body is 5 × 3 = 15 bytes.
         */
        fun create(connectionItem: GatewayConnection, deviceAddress: ByteArray, deviceEndPoint: Byte, sceneAddress: ByteArray,
                   sceneEndPoint: Byte, lightDeviceAddress: ByteArray, lightEndPoint: Byte, selfGroupAddress: ByteArray,
                   selfGroupEndPoint: Byte, microwaveLightSensorDeviceAddress: ByteArray, microwaveEndPoint: Byte): SceneBindCommand {

            val builder = PacketBuilder()
            builder.addByte(4)
            builder.addBytes(connectionItem.accountName)
            builder.addBytes(connectionItem.accountPassword)
            builder.addByte(0x24)
            val subBuilder = ByteCursor()
            subBuilder.advanceBy(deviceAddress)
            subBuilder.advanceOne(deviceEndPoint)

            subBuilder.advanceBy(sceneAddress)
            subBuilder.advanceOne(sceneEndPoint)
            subBuilder.advanceBy(lightDeviceAddress)
            subBuilder.advanceOne(lightEndPoint)
            subBuilder.advanceBy(selfGroupAddress)
            subBuilder.advanceOne(selfGroupEndPoint)
            subBuilder.advanceBy(microwaveLightSensorDeviceAddress)
            subBuilder.advanceOne(microwaveEndPoint)
            builder.addBytes(subBuilder.toBytes())
            builder.addByte(connectionItem.nextSequence())
            builder.addBytes(deviceAddress)
            builder.addByte(deviceEndPoint)
            builder.addBytes(sceneAddress)
            builder.addByte(sceneEndPoint)
            builder.addBytes(lightDeviceAddress)
            builder.addByte(lightEndPoint)
            builder.addBytes(selfGroupAddress)
            builder.addByte(selfGroupEndPoint)
            builder.addBytes(microwaveLightSensorDeviceAddress)
            builder.addByte(microwaveEndPoint)
            val packetData = builder.finish()

            return SceneBindCommand(packetData)
        }

    }

    init {
        initValues(packetData, initBaseValues(packetData))
    }

}
