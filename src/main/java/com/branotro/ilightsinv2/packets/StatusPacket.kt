/*
 * Reads the first content byte into status during construction.
 */
package com.branotro.ilightsinv2.packets

import com.branotro.ilightsinv2.protocol.AbstractGatewayPacket
import com.branotro.ilightsinv2.util.ByteBuffers

class StatusPacket(packetData: ByteArray) : AbstractGatewayPacket(packetData) {
    /**
     * Fixed at 1 for every instance, whatever the packet bytes hold.
     */
    val type: Byte = 1
    var status = 0.toByte()
        private set

    override fun getCommandDeviceAddress() = ByteBuffers.twoBytes

    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)
        status = contentData[0]
    }

    init {
        initValues(packetData, initBaseValues(packetData))
    }

    companion object Factory {
        /**
         * There is no try block here, so an exception during construction, such as empty content
         * at contentData[0], reaches the caller instead of becoming null.
         */
        fun parse(packetData: ByteArray) = StatusPacket(packetData).takeIf { isPacketValid(it) && !it.isBroken }

        private fun isPacketValid(packet: StatusPacket) = packet.packetDataCheck()
    }
}
