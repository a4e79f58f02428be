/*
 * Wraps a gateway packet that carries no fields of its own. Construction runs the base parsing
 * through initBaseValues and initValues. Factory.parse returns the instance only when
 * packetDataCheck passes and isBroken is false, and returns null if construction throws.
 */
package com.branotro.ilightsinv2.packets

import com.branotro.ilightsinv2.protocol.AbstractGatewayPacket
import com.branotro.ilightsinv2.util.ByteBuffers

class AckPacket(packetData: ByteArray) : AbstractGatewayPacket(packetData) {
    override fun getCommandDeviceAddress() = ByteBuffers.twoBytes

    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)
    }

    init {
        initValues(packetData, initBaseValues(packetData))
    }

    companion object Factory {
        fun parse(packetData: ByteArray) = try {
            AckPacket(packetData).takeIf { isPacketValid(it) && !it.isBroken }
        } catch (e: Exception) {
            null
        }

        private fun isPacketValid(packet: AckPacket) = packet.packetDataCheck()
    }
}
