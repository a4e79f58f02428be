/*
 * Splits a reply into a two-byte number and a variable-length payload. number converts num through
 * ByteUtils.bytesToShort on every read rather than caching it.
 */
package com.branotro.ilightsinv2.packet

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.util.ByteBuffers
import com.branotro.ilightsinv2.util.ByteUtils

class NumberedDataPacket(packetData: ByteArray) : GatewayParamsPacket(packetData) {
    lateinit var num: ByteArray
    lateinit var data: ByteArray

    init {
        initValues(packetData, initBaseValues(packetData))
    }

    val number: Int
        get() = ByteUtils.bytesToShort(num)

    override fun getCommandDeviceAddress(): ByteArray = ByteBuffers.twoBytes

    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)
        var startIndex = 0
        fun getIndex(length: Int) = (startIndex until startIndex + length).also { startIndex += length }

        num = contentData.slice(getIndex(2)).toByteArray()
        // The length is whatever follows the number: 10 content bytes give getIndex(8), offsets 2
        // to 9. Exactly 2 bytes give an empty range and empty data, while fewer than 2 make the
        // num slice throw.
        data = contentData.slice(getIndex(contentData.size - startIndex)).toByteArray()
    }

    companion object {
        fun parse(packetData: ByteArray): NumberedDataPacket? {
            val packet = NumberedDataPacket(packetData)

            //在构造函数中，可以进行异常判断，如果不合适，则返回空
            return if (isValid(packet) and !packet.isBroken) packet else null
        }

        private fun isValid(cfp: NumberedDataPacket): Boolean {
            return cfp.packetDataCheck()
        }
    }
}
