/*
 * Parses a status reply: initValues reads the status byte and the mode byte from the content that
 * initBaseValues returns, and parse returns null for packets that fail packetDataCheck or are
 * broken.
 */
package com.branotro.ilightsinv2.packet

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.util.ByteBuffers

/**
 * Status reply: first content byte is the status, byte 25 the mode.
 */
class StatusPacket2(packetData: ByteArray): GatewayParamsPacket(packetData) {
    private var status: Byte = 0
    var mode: Byte = 0
        private set

    init {
        initValues(packetData, initBaseValues(packetData))
    }

    fun getStatus(): Byte {
        return status
    }

    override fun getCommandDeviceAddress(): ByteArray {
        return ByteBuffers.twoBytes
    }

    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)
        this.status = contentData[0]
        contentData.copyOfRange(fromIndex = 1, toIndex = 25)
        // Index 25 requires content of at least 26 bytes, or the read throws; bytes 1..24 are not
        // stored.
        this.mode = contentData[25]
    }

    companion object {
        fun parse(packetData: ByteArray): StatusPacket2? {
            val statusPacket = StatusPacket2(packetData)
            if (statusPacket.packetDataCheck() and !statusPacket.isBroken) {
                return statusPacket
            } else {
                return null
            }
        }
    }

}
