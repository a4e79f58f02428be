/*
 * Decodes a gateway device-info reply into device address, flags, factory ID, firmware ID and
 * version. parse turns an IndexOutOfBoundsException from construction into null, and otherwise
 * keeps the packet only if packetDataCheck passes and isBroken is false.
 */
package com.branotro.ilightsinv2.packet2

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.util.ByteUtils

class DeviceInfoResponse internal constructor(packetData: ByteArray)
    : GatewayParamsPacket(packetData) {
    companion object Factory {
        fun parse(packetData: ByteArray): DeviceInfoResponse? {
            val packet = try {
                DeviceInfoResponse(packetData)
            } catch (e: IndexOutOfBoundsException) {
                return null
            }
            return if (packet.packetDataCheck() and !packet.isBroken) packet else null
        }
    }

    lateinit var deviceAddress: ByteArray
        private set
    /**
     * This initializer runs before the init block below, so the parsed flags byte overwrites it.
     * Moving init above it would reset flags to 0.
     */
    var flags = 0.toByte()
        private set
    lateinit var factoryID: ByteArray
        private set
    lateinit var firmwareID: ByteArray
        private set
    lateinit var deviceVersion: ByteArray
        private set
    override fun getCommandDeviceAddress() = deviceAddress

    init {
        initValues(packetData, (initBaseValues(packetData)))
    }

    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)

        // Content needs at least 12 bytes: address 0-1, an ignored byte at 2, flags at 3, factory
        // ID 4-5, firmware ID 6-7, version 8-11.
        deviceAddress = contentData.copyOfRange(0, 2) // 2 bytes
        deviceAddress = ByteUtils.reverseBytes2(deviceAddress)

        // read but not kept
        val byte2 = contentData[2] // 1 byte
        flags = contentData[3] // 1 byte

        factoryID = contentData.copyOfRange(4, 6) // 2 bytes
        factoryID = ByteUtils.reverseBytes2(factoryID)
        firmwareID = contentData.copyOfRange(6, 8) // 2 bytes
        firmwareID = ByteUtils.reverseBytes2(firmwareID)

        deviceVersion = contentData.copyOfRange(8, 12) // 4 bytes
        deviceVersion = ByteUtils.reverseBytes4(deviceVersion)
    }
}
