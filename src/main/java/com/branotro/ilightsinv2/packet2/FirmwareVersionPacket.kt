package com.branotro.ilightsinv2.packet2

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.util.Empty
import com.branotro.ilightsinv2.util.FormatHelper

/**
 * Same layout as FirmwareInfoPacket up to the version field, so it needs nine content bytes and
 * reads no start position or flag.
 */
class FirmwareVersionPacket(packetData: ByteArray) : GatewayParamsPacket(packetData) {

    lateinit var factoryID: ByteArray
    lateinit var firmwareID: ByteArray
    lateinit var deviceVersion: ByteArray

    companion object {
        fun parse(packetData: ByteArray): FirmwareVersionPacket? {
            val packet = FirmwareVersionPacket(packetData)
            return if (packet.isBroken || !isValid(packet)) {
                null
            } else {
                packet
            }
        }

        private fun isValid(packet: FirmwareVersionPacket): Boolean {
            return packet.packetDataCheck()
        }
    }

    init {
        val contentData = initBaseValues(packetData)
        initValues(packetData, contentData)
    }

    override fun getCommandDeviceAddress(): ByteArray {
        return Empty.EMPTY_BYTE_ARRAY_2
    }

    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        // The parent initialisation runs before the fields here are read from content.
        super.initValues(packetData, contentData)
        val temp=contentData[0]
        factoryID = contentData.copyOfRange(1, 3)
        factoryID = FormatHelper.switchBytePosition(factoryID)
        firmwareID = contentData.copyOfRange(3, 5)
        firmwareID = FormatHelper.switchBytePosition(firmwareID)
        deviceVersion = contentData.copyOfRange(5, 9)
        // The four version bytes are reordered as a unit rather than swapped in pairs.
        deviceVersion = FormatHelper.switch4BytePosition(deviceVersion)
    }
}
