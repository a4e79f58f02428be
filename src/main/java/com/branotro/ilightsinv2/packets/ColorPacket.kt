/*
 * Decodes a packet whose content holds source and target addresses, two 4-byte colour values at
 * offsets 9 and 13, and a payload from offset 19 onward. Parsing runs from the init block through
 * initValues. parse returns null when the checks fail or parsing throws.
 */
package com.branotro.ilightsinv2.packets

import com.branotro.ilightsinv2.protocol.AbstractGatewayPacket
import com.branotro.ilightsinv2.util.ByteBuffers

class ColorPacket(packetData: ByteArray) : AbstractGatewayPacket(packetData) {
    override fun getCommandDeviceAddress() = ByteBuffers.twoBytes

    var sourceAddress = ByteBuffers.twoBytes
        private set

    var targetAddress = ByteBuffers.twoBytes
        private set

    var colorA = ByteBuffers.fourBytes
        private set

    var colorB = ByteBuffers.fourBytes
        private set

    lateinit var content: ByteArray

    /**
     * Content needs at least 19 bytes, since copyOfRange(17, 19) throws on anything shorter.
     * Exactly 19 bytes leaves content empty, and 25 bytes gives a 6-byte content.
     */
    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)
        sourceAddress = contentData.copyOfRange(0, 2)
        targetAddress = contentData.copyOfRange(2, 4)
        val modeUnknown = contentData[4]
        val unknownSegment0 = contentData.copyOfRange(5, 9)
        colorA = contentData.copyOfRange(9, 13)
        colorB = contentData.copyOfRange(13, 17)
        val unknownSegment = contentData.copyOfRange(17, 19)

        content = contentData.copyOfRange(19, contentData.size)
    }

    init {
        initValues(packetData, initBaseValues(packetData))
    }

    companion object Factory {
        fun parse(packetData: ByteArray) = try {
            ColorPacket(packetData).takeIf { isPacketValid(it) && !it.isBroken }
        } catch (e: Exception) {
            null
        }

        private fun isPacketValid(packet: ColorPacket): Boolean = packet.packetDataCheck()
    }
}
