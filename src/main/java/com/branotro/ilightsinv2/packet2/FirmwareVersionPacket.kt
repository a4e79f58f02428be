/*
 * Parses a firmware version packet into factory ID, firmware ID and device version, using the same
 * first nine content bytes as FirmwareInfoPacket and nothing beyond them. Construction extracts
 * the content through initBaseValues and initValues. parse yields null for broken packets or a
 * failed packetDataCheck, and the command address is ByteBuffers.twoBytes.
 */
package com.branotro.ilightsinv2.packet2

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.util.ByteBuffers
import com.branotro.ilightsinv2.util.ByteUtils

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
        return ByteBuffers.twoBytes
    }

    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)
        val temp=contentData[0]
        // After byte 0, bytes 1-2 and 3-4 are reversed with reverseBytes2 and bytes 5-8 with
        // reverseBytes4, so any content of nine or more bytes indexes without error.
        factoryID = contentData.copyOfRange(1, 3)
        factoryID = ByteUtils.reverseBytes2(factoryID)
        firmwareID = contentData.copyOfRange(3, 5)
        firmwareID = ByteUtils.reverseBytes2(firmwareID)
        deviceVersion = contentData.copyOfRange(5, 9)
        deviceVersion = ByteUtils.reverseBytes4(deviceVersion)
    }
}
