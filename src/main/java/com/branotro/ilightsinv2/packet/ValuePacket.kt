/*
 * Parses a reply carrying two bytes, exposed as first and getSecond(): the constructor runs
 * initValues on the content from initBaseValues, and parse keeps the packet only when
 * packetDataCheck passes and isBroken is false.
 */
package com.branotro.ilightsinv2.packet

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.util.ByteBuffers

class ValuePacket(packetData: ByteArray): GatewayParamsPacket(packetData) {
    /**
     * Both fields are declared above init, so their zero defaults are set before initValues fills
     * them; content needs at least 2 bytes.
     */
    var first: Byte = 0
    private set

    private var second: Byte = 0

    init {
        initValues(packetData, initBaseValues(packetData))
    }

    fun getSecond(): Byte {
        return second
    }

    override fun getCommandDeviceAddress(): ByteArray {
        return ByteBuffers.twoBytes
    }

    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)
        this.first = contentData[0]
        this.second = contentData[1]
    }

    companion object {
        fun parse(packetData: ByteArray): ValuePacket? {
            val valuePacket = ValuePacket(packetData)
            if (valuePacket.packetDataCheck() and !valuePacket.isBroken) {
                return valuePacket
            } else {
                return null
            }
        }
    }
}
