/*
 * Handles a gateway parameter packet whose content holds a four-byte reserved block and two value
 * bytes; it exposes no fields beyond those of GatewayParamsPacket.
 */
package com.branotro.ilightsinv2.packet

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.util.ByteBuffers

/**
 * 预留参数
 *
 */
class ReservedPacket(packetData: ByteArray) : GatewayParamsPacket(packetData) {
    override fun getCommandDeviceAddress(): ByteArray = ByteBuffers.twoBytes

    init {
        initValues(packetData, initBaseValues(packetData))
    }

    /**
     * Indexes up to content byte 5, so fewer than six content bytes make construction throw.
     */
    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)
        val reserved = contentData.copyOfRange(0, 4)
        val value1 = contentData[4]
        val value2 = contentData[5]
    }

    companion object Factory {

        fun parse(packetData: ByteArray): ReservedPacket? {
            val packet = ReservedPacket(packetData)
            return if (packet.packetDataCheck() and !packet.isBroken) {
                packet
            } else null

        }
    }


}
