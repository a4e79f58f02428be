/*
 * Checks a fixed-layout reply without adding fields of its own. Callers obtain it through the
 * companion parse and read only what GatewayParamsPacket exposes.
 */
package com.branotro.ilightsinv2.packet

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.util.ByteBuffers

class InfoPacket(packetData: ByteArray) : GatewayParamsPacket(packetData) {
    init {
        initValues(packetData, initBaseValues(packetData))
    }

    override fun getCommandDeviceAddress(): ByteArray = ByteBuffers.twoBytes

    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)
        var startIndex = 0
        fun getIndex(length: Int) = (startIndex until startIndex + length).also { startIndex += length }

        // The cursor walks 1, 24, 2 and 1 bytes, so content under 28 bytes throws from the
        // constructor before the companion parse can return null.
        contentData[getIndex(1).start]
        contentData.slice(getIndex(24)).toByteArray()
        contentData.slice(getIndex(2)).toByteArray()
        contentData[getIndex(1).start]
    }

    companion object {
        fun parse(packetData: ByteArray): InfoPacket? {
            val packet = InfoPacket(packetData)

            //在构造函数中，可以进行异常判断，如果不合适，则返回空
            return if (isValid(packet) and !packet.isBroken) packet else null
        }

        private fun isValid(cfp: InfoPacket): Boolean {
            return cfp.packetDataCheck()
        }
    }
}
