/*
 * Decodes a gateway reply that opens a firmware transfer. After the base fields it reads the
 * device address, factory and firmware IDs, device version, a four-byte start position and a mode
 * byte from the content. parse keeps the packet only if packetDataCheck passes and isBroken is
 * false.
 */
package com.branotro.ilightsinv2.packet2

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.util.ByteUtils

class FirmwareStartResponse internal constructor(packetData: ByteArray)
    : GatewayParamsPacket(packetData) {
    companion object Factory {
        fun parse(packetData: ByteArray): FirmwareStartResponse? {
            val packet = FirmwareStartResponse(packetData)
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
    lateinit var startPosition: ByteArray
        private set
    /**
     * 0x3F is only the value before init runs. Because this initializer comes first, initValues
     * overwrites it with content byte 16.
     */
    var mode = 0x3F.toByte()
        private set

    init {
        initValues(packetData, (initBaseValues(packetData)))
    }

    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)

        deviceAddress = contentData.copyOfRange(0, 2) // 2 bytes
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

        // Start position occupies bytes 12-15, and mode sits at 16, so the content must hold at
        // least 17 bytes or copyOfRange and indexing throw.
        startPosition = contentData.copyOfRange(12, 16) // 4 bytes
        startPosition = ByteUtils.reverseBytes4(startPosition)

        mode = contentData[16] // 1 byte
    }
}
