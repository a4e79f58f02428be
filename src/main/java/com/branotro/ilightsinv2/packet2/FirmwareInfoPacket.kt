/*
 * Parses a firmware information packet into factory ID, firmware ID, device version, start
 * position and a flag. The init block feeds the content section from initBaseValues into
 * initValues. parse returns null on a broken packet or a failed packetDataCheck, and
 * getCommandDeviceAddress reports ByteBuffers.twoBytes rather than an address from the packet.
 */
package com.branotro.ilightsinv2.packet2

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.util.ByteBuffers
import com.branotro.ilightsinv2.util.ByteUtils

class FirmwareInfoPacket(packetData: ByteArray) : GatewayParamsPacket(packetData) {

    lateinit var factoryID: ByteArray
    lateinit var firmwareID: ByteArray
    lateinit var deviceVersion: ByteArray
    lateinit var startPosition: ByteArray
    /**
     * Holds 0x3f until initValues stores content byte 13 here.
     */
    var flag: Byte =0x3f

    companion object {
        fun parse(packetData: ByteArray): FirmwareInfoPacket? {
            val packet = FirmwareInfoPacket(packetData)
            return if (packet.isBroken || !isValid(packet)) {
                null
            } else {
                packet
            }
        }

        private fun isValid(packet: FirmwareInfoPacket): Boolean {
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
        // The fields start at byte 1. The IDs at 1-2 and 3-4 and the version at 5-8 go through
        // reverseBytes2 or reverseBytes4, while the start position at 9-12 is stored as copied, so
        // the content needs at least 14 bytes.
        factoryID = contentData.copyOfRange(1, 3)
        factoryID = ByteUtils.reverseBytes2(factoryID)
        firmwareID = contentData.copyOfRange(3, 5)
        firmwareID = ByteUtils.reverseBytes2(firmwareID)
        deviceVersion = contentData.copyOfRange(5, 9)
        deviceVersion = ByteUtils.reverseBytes4(deviceVersion)
        startPosition = contentData.copyOfRange(9, 13)
        flag=contentData[13]
    }
}
