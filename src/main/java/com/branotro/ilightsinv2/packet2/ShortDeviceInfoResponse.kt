/*
 * Decodes a shorter device-info reply whose content has no device address: one ignored byte, then
 * factory ID, firmware ID and version. parse keeps the packet only if packetDataCheck passes and
 * isBroken is false.
 */
package com.branotro.ilightsinv2.packet2

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.util.ByteBuffers
import com.branotro.ilightsinv2.util.ByteUtils

class ShortDeviceInfoResponse internal constructor(packetData: ByteArray)
    : GatewayParamsPacket(packetData) {
    companion object Factory {
        fun parse(packetData: ByteArray): ShortDeviceInfoResponse? {
            val packet = ShortDeviceInfoResponse(packetData)
            return if (packet.packetDataCheck() and !packet.isBroken) packet else null
        }
    }

    /**
     * With no address in the content, this returns the shared ByteBuffers.twoBytes.
     */
    override fun getCommandDeviceAddress(): ByteArray = ByteBuffers.twoBytes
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

        // read but not kept
        val byte0 = contentData[0] // 1 byte

        // Fields sit one byte earlier than in the full reply: factory ID 1-2, firmware ID 3-4,
        // version 5-8, so the content needs 9 bytes.
        factoryID = contentData.copyOfRange(1, 3) // 2 bytes
        factoryID = ByteUtils.reverseBytes2(factoryID)
        firmwareID = contentData.copyOfRange(3, 5) // 2 bytes
        firmwareID = ByteUtils.reverseBytes2(firmwareID)

        deviceVersion = contentData.copyOfRange(5, 9) // 4 bytes
        deviceVersion = ByteUtils.reverseBytes4(deviceVersion)
    }

}
