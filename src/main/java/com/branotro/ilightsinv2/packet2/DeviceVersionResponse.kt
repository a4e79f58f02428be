/*
 * Decodes a gateway device-version reply that has the same 12-byte content layout as the
 * device-info reply, but keeps neither byte 2 nor byte 3. parse builds the packet, whose init
 * reads the content, and returns it only if packetDataCheck passes and isBroken is false.
 */
package com.branotro.ilightsinv2.packet2

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.util.ByteUtils

class DeviceVersionResponse internal constructor(packetData: ByteArray)
    : GatewayParamsPacket(packetData) {
    companion object Factory {
        fun parse(packetData: ByteArray): DeviceVersionResponse? {
            // No exception is caught here, so content shorter than 12 bytes throws out of parse.
            val packet = DeviceVersionResponse(packetData)
            return if (packet.packetDataCheck() and !packet.isBroken) packet else null
        }
    }

    override fun getCommandDeviceAddress() = deviceAddress
    lateinit var deviceAddress: ByteArray
        private set
    lateinit var factoryID: ByteArray
        private set
    lateinit var firmwareID: ByteArray
        private set
    lateinit var deviceVersion: ByteArray
        private set

    init {
        initValues(packetData, (initBaseValues(packetData)))
    }

    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)

        deviceAddress = contentData.copyOfRange(0, 2) // 2 bytes

        // Each multi-byte field is replaced by the result of a reverseBytes2 or reverseBytes4 call
        // on its copied range.
        deviceAddress = ByteUtils.reverseBytes2(deviceAddress)
        // read but not kept
        val byte2 = contentData[2] // 1 byte
        val byte3 = contentData[3] // 1 byte

        factoryID = contentData.copyOfRange(4, 6) // 2 bytes
        factoryID = ByteUtils.reverseBytes2(factoryID)
        firmwareID = contentData.copyOfRange(6, 8) // 2 bytes
        firmwareID = ByteUtils.reverseBytes2(firmwareID)

        deviceVersion = contentData.copyOfRange(8, 12) // 4 bytes
        deviceVersion = ByteUtils.reverseBytes4(deviceVersion)
    }
}
