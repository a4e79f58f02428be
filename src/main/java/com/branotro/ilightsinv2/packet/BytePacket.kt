/*
 * Reads a single-byte reply: the constructor passes the content from initBaseValues to the
 * overriding initValues, which keeps content byte 0, and parse returns the packet only if both
 * checks pass.
 */
package com.branotro.ilightsinv2.packet

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.util.ByteBuffers

class BytePacket(packetData: ByteArray): GatewayParamsPacket(packetData) {
    /**
     * Declared above the init block, so its zero initializer runs first; placed below init, it
     * would overwrite the parsed byte.
     */
    private var value: Byte = 0

    init {
        initValues(packetData, initBaseValues(packetData))
    }

    override fun getCommandDeviceAddress(): ByteArray {
        return ByteBuffers.twoBytes
    }

    fun getValue(): Byte {
        return value
    }

    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)
        this.value = contentData[0]
    }

    companion object {
        fun parse(packetData: ByteArray): BytePacket? {
            val bytePacket = BytePacket(packetData)
            if (bytePacket.packetDataCheck() and !bytePacket.isBroken) {
                return bytePacket
            } else {
                return null
            }
        }
    }
}
