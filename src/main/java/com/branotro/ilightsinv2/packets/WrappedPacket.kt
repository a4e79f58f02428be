/*
 * Keeps the whole content of a packet as innerPacket, parsed from the init block via initValues.
 */
package com.branotro.ilightsinv2.packets

import com.branotro.ilightsinv2.protocol.AbstractGatewayPacket
import com.branotro.ilightsinv2.util.ByteBuffers

class WrappedPacket(packetData: ByteArray) : AbstractGatewayPacket(packetData) {
    override fun getCommandDeviceAddress() = ByteBuffers.twoBytes

    lateinit var innerPacket: ByteArray

    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)
        // Assigns the content array itself, not a copy.
        innerPacket = contentData
    }

    init {
        initValues(packetData, initBaseValues(packetData))
    }

    companion object Factory {
        /**
         * Exceptions from construction are not caught here and reach the caller.
         */
        fun parse(packetData: ByteArray) = WrappedPacket(packetData).takeIf { isPacketValid(it) && !it.isBroken }

        private fun isPacketValid(packet: WrappedPacket) = packet.packetDataCheck()
    }
}
