/*
 * Splits a packet's content into a 4-byte header, two bytes at offsets 4 and 5, and the remaining
 * payload. Parsing runs from the init block via initValues, and parse returns null when the checks
 * fail or parsing throws.
 */
package com.branotro.ilightsinv2.packets

import com.branotro.ilightsinv2.protocol.AbstractGatewayPacket
import com.branotro.ilightsinv2.util.ByteBuffers

class ContentPacket(packetData: ByteArray) : AbstractGatewayPacket(packetData) {
    var header = ByteBuffers.fourBytes
        private set

    override fun getCommandDeviceAddress() = ByteBuffers.twoBytes

    lateinit var content: ByteArray

    /**
     * Needs at least 6 content bytes. With exactly 6, content is empty, and with 4 or 5,
     * copyOfRange(4, 6) throws.
     */
    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)
        header = contentData.copyOfRange(0, 4)
        val unknownSegment0 = contentData.copyOfRange(4, 6)

        content = contentData.copyOfRange(6, contentData.size)
    }

    init {
        initValues(packetData, initBaseValues(packetData))
    }

    companion object Factory {
        fun parse(packetData: ByteArray) = try {
            ContentPacket(packetData).takeIf { isPacketValid(it) && !it.isBroken }
        } catch (e: Exception) {
            null
        }

        private fun isPacketValid(packet: ContentPacket) = packet.packetDataCheck()
    }
}
