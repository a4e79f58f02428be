/*
 * Accepts a reply whose content must hold two bytes and stores nothing beyond what
 * GatewayParamsPacket keeps. The companion parse returns the packet only when packetDataCheck
 * passes and isBroken is false.
 */
package com.branotro.ilightsinv2.packet

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.util.ByteBuffers

class ReservedPacket2(packetData: ByteArray) : GatewayParamsPacket(packetData) {
    init {
        initValues(packetData, initBaseValues(packetData))
    }

    override fun getCommandDeviceAddress(): ByteArray = ByteBuffers.twoBytes

    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)
        var startIndex = 0
        fun getIndex(length: Int) = (startIndex until startIndex + length).also { startIndex += length }

        // Each read indexes the next byte, so empty or one-byte content throws from the
        // constructor.
        contentData[getIndex(1).start]
        contentData[getIndex(1).start]
    }

    companion object {
        fun parse(packetData: ByteArray): ReservedPacket2? {
            val packet = ReservedPacket2(packetData)

            //在构造函数中，可以进行异常判断，如果不合适，则返回空
            return if (isValid(packet) and !packet.isBroken) packet else null
        }

        private fun isValid(cfp: ReservedPacket2): Boolean {
            return cfp.packetDataCheck()
        }
    }
}
