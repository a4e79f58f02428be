/*
 * Parses a two-byte reply into mode and level: the constructor passes the content from
 * initBaseValues to initValues, which reads bytes 0 and 1, and parse keeps the packet only when
 * both checks pass.
 */
package com.branotro.ilightsinv2.packet

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.util.ByteBuffers

class ParamPacket(packetData: ByteArray): GatewayParamsPacket(packetData) {
    var mode: Byte = 0
    private set

    /**
     * Private, so getLevel() can serve as its accessor without a JVM signature clash; content
     * under 2 bytes throws when it is read.
     */
    private var level: Byte = 0

    init {
        initValues(packetData, initBaseValues(packetData))
    }

    fun getLevel(): Byte {
        return level
    }

    override fun getCommandDeviceAddress(): ByteArray {
        return ByteBuffers.twoBytes
    }

    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)
        this.mode = contentData[0]
        this.level = contentData[1]
    }

    companion object {
        fun parse(packetData: ByteArray): ParamPacket? {
            val paramPacket = ParamPacket(packetData)
            if (paramPacket.packetDataCheck() and !paramPacket.isBroken) {
                return paramPacket
            } else {
                return null
            }
        }
    }
}
