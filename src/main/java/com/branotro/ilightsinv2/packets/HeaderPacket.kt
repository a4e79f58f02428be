/*
 * Reads the first four content bytes into sizeBytes, parsing from the init block via initValues.
 * parse yields the packet only when packetDataCheck passes and isBroken is false, and null on any
 * exception.
 */
package com.branotro.ilightsinv2.packets

import com.branotro.ilightsinv2.protocol.AbstractGatewayPacket
import com.branotro.ilightsinv2.util.ByteBuffers

class HeaderPacket(packetData: ByteArray) : AbstractGatewayPacket(packetData) {
    var sizeBytes = ByteBuffers.fourBytes
        private set

    override fun getCommandDeviceAddress() = ByteBuffers.twoBytes

    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)
        // sizeBytes holds a copy of the raw bytes. Content shorter than 4 bytes throws, and parse
        // then returns null.
        sizeBytes = contentData.copyOfRange(0, 4)
    }

    /**
     * Keep this init after the sizeBytes initializer, or the empty default would replace the parsed
     * value.
     */
    init {
        initValues(packetData, initBaseValues(packetData))
    }

    companion object Factory {
        fun parse(packetData: ByteArray) = try {
            HeaderPacket(packetData).takeIf { isPacketValid(it) && !it.isBroken }
        } catch (e: Exception) {
            null
        }

        private fun isPacketValid(packet: HeaderPacket) = packet.packetDataCheck()
    }
}
