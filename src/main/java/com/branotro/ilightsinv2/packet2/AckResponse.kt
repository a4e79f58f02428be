/*
 * Parses a gateway acknowledgement: construction runs initValues, and parse returns the packet
 * only when packetDataCheck passes and isBroken is false, otherwise null.
 */
package com.branotro.ilightsinv2.packet2

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.util.ByteBuffers

class AckResponse internal constructor(packetData: ByteArray)
    : GatewayParamsPacket(packetData) {
    companion object Factory {
        fun parse(packetData: ByteArray): AckResponse? {
            val packet = AckResponse(packetData)
            return if (packet.packetDataCheck() and !packet.isBroken) packet else null
        }
    }

    init {
        initValues(packetData, (initBaseValues(packetData)))
    }

    /**
     * No address is read from this content, so the shared ByteBuffers.twoBytes is returned.
     */
    override fun getCommandDeviceAddress(): ByteArray = ByteBuffers.twoBytes

    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)

        // read but not kept
        val status = contentData[0] // 1 byte
    }
}
