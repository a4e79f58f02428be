/*
 * Parses a gateway reply describing one device into fixed-size byte fields cut from the content
 * returned by initBaseValues. The layout is num (0–2), address (2–4), endpoint (4), a 24-byte
 * name, then four 2-byte IDs, a 4-byte version, and an 8-byte MAC ending at offset 49.
 */
package com.branotro.ilightsinv2.packet

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.util.ByteBuffers

/**
 * Device information
 */
class DeviceInfoPacket3(packetData: ByteArray) : GatewayParamsPacket(packetData) {
    lateinit var num: ByteArray
    lateinit var deviceAddress: ByteArray
    var endPoint: Byte = 0
    lateinit var name: ByteArray
    lateinit var profileID: ByteArray
    lateinit var deviceID: ByteArray
    lateinit var deviceVersion: ByteArray
    lateinit var factoryID: ByteArray
    lateinit var firmwareID: ByteArray
    lateinit var deviceMacAddress: ByteArray

    init {
        initValues(packetData, initBaseValues(packetData))
    }

    override fun getCommandDeviceAddress(): ByteArray {
        return ByteBuffers.twoBytes
    }

    companion object Factory {
        fun parse(packetData: ByteArray): DeviceInfoPacket3? {
            val packet = DeviceInfoPacket3(packetData)
            // Because `and` evaluates both checks, a packet failing either check gives null.
            return if (packet.packetDataCheck() and !packet.isBroken) packet else null
        }
    }


    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)

        // This is read outside the try, so content shorter than 2 bytes throws out of the
        // constructor and out of parse.
        num = contentData.copyOfRange(0, 2)

        try {
            deviceAddress = contentData.copyOfRange(2, 4)
            endPoint = contentData[4]
            name = contentData.copyOfRange(5, 29)
            profileID = contentData.copyOfRange(29, 31)
            deviceID = contentData.copyOfRange(31, 33)
            factoryID = contentData.copyOfRange(33, 35)
            firmwareID = contentData.copyOfRange(35, 37)
            deviceVersion = contentData.copyOfRange(37, 41)
            deviceMacAddress = contentData.copyOfRange(41, 49)
        } catch (e: Exception) {
            deviceAddress = ByteArray(2)
            endPoint = 0
            name = ByteArray(24)
            profileID = ByteArray(2)
            deviceID = ByteArray(2)
            factoryID = ByteArray(2)
            firmwareID = ByteArray(2)
            deviceVersion = ByteArray(4)
            deviceMacAddress = ByteArray(8)
        }
    }


}
