/*
 * Decodes a packet whose content holds two 2-byte addresses, a mode byte and three 4-byte channel
 * values. The init block passes the content from initBaseValues to initValues. parse keeps the
 * result only if packetDataCheck passes and isBroken is false.
 */
package com.branotro.ilightsinv2.packets

import com.branotro.ilightsinv2.protocol.AbstractGatewayPacket
import com.branotro.ilightsinv2.util.ByteBuffers

class ChannelPacket(packetData: ByteArray) : AbstractGatewayPacket(packetData) {
    override fun getCommandDeviceAddress() = ByteBuffers.twoBytes

    var sourceAddress = ByteBuffers.twoBytes
        private set

    var targetAddress = ByteBuffers.twoBytes
        private set

    var mode = 0.toByte()
        private set
    var channelA = ByteBuffers.fourBytes
        private set
    var channelB = ByteBuffers.fourBytes
        private set
    var channelC = ByteBuffers.fourBytes
        private set

    /**
     * Needs at least 17 content bytes: with 16, copyOfRange(13, 17) throws and parse returns null.
     * Bytes past offset 16 are ignored.
     */
    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)
        sourceAddress = contentData.copyOfRange(0, 2)
        targetAddress = contentData.copyOfRange(2, 4)
        mode = contentData[4]
        channelA = contentData.copyOfRange(5, 9)
        channelB = contentData.copyOfRange(9, 13)
        channelC = contentData.copyOfRange(13, 17)
    }

    /**
     * Sits after the field initializers so their defaults do not overwrite the parsed values.
     */
    init {
        initValues(packetData, initBaseValues(packetData))
    }

    companion object Factory {
        fun parse(packetData: ByteArray) = try {
            ChannelPacket(packetData).takeIf { isPacketValid(it) && !it.isBroken }
        } catch (e: Exception) {
            null
        }

        private fun isPacketValid(packet: ChannelPacket) = packet.packetDataCheck()
    }
}
