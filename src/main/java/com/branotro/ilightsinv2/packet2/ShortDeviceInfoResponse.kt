package com.branotro.ilightsinv2.packet2

import com.branotro.ilightsinv2.protocol.BasePacket
import com.branotro.ilightsinv2.util.Empty
import com.branotro.ilightsinv2.util.FormatHelper

/**
 * Compact reply without a device address: one leading byte, then factory, firmware and version
 * ids.
 */
class ShortDeviceInfoResponse internal constructor(packetData: ByteArray)
    : BasePacket(packetData) {
    companion object Factory {
        fun parse(packetData: ByteArray): ShortDeviceInfoResponse? {
            val packet = ShortDeviceInfoResponse(packetData)
            return if (packet.packetDataCheck() and !packet.isBroken()) packet else null
        }
    }

    /**
     * No address in this layout, so a fixed two-byte placeholder is returned.
     */
    override fun getCommandDeviceAddress(): ByteArray = Empty.EMPTY_BYTE_ARRAY_2
    lateinit var factoryID: ByteArray
        private set
    lateinit var firmwareID: ByteArray
        private set
    lateinit var deviceVersion: ByteArray
        private set

    init {
        initValues(packetData, (initBaseValues(packetData)))
    }

    /**
     * Offsets shift by one compared with the longer replies; content needs at least 9 bytes.
     */
    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)

        // read but not kept
        val byte0 = contentData[0] // 1 byte

        factoryID = contentData.copyOfRange(1, 3) // 2 bytes
        factoryID = FormatHelper.switchBytePosition(factoryID)
        firmwareID = contentData.copyOfRange(3, 5) // 2 bytes
        firmwareID = FormatHelper.switchBytePosition(firmwareID)

        deviceVersion = contentData.copyOfRange(5, 9) // 4 bytes
        deviceVersion = FormatHelper.switch4BytePosition(deviceVersion)
    }

}
