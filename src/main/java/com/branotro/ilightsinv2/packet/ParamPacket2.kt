/*
 * Reads a status byte and a value byte from the content. The instance parse() returns status, and
 * value has a public getter but is only assigned while parsing.
 */
package com.branotro.ilightsinv2.packet

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.util.ByteBuffers

class ParamPacket2(packetData: ByteArray) : GatewayParamsPacket(packetData) {
    private var status: Byte = 0
    var value: Byte = 0
        private set

    init {
        initValues(packetData, initBaseValues(packetData))
    }

    fun parse(): Byte {
        return status
    }

    override fun getCommandDeviceAddress(): ByteArray = ByteBuffers.twoBytes

    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)
        var startIndex = 0
        fun getIndex(length: Int) = (startIndex until startIndex + length).also { startIndex += length }

        // Offsets 0 and 1, in that order. With fewer than 2 content bytes the constructor throws,
        // so the exception reaches the caller of the companion parse instead of a null.
        status = contentData[getIndex(1).start]
        value = contentData[getIndex(1).start]
    }

    companion object {
        fun parse(packetData: ByteArray): ParamPacket2? {
            val packet = ParamPacket2(packetData)

            //在构造函数中，可以进行异常判断，如果不合适，则返回空
            return if (isValid(packet) and !packet.isBroken) packet else null
        }

        private fun isValid(cfp: ParamPacket2): Boolean {
            return cfp.packetDataCheck()
        }
    }
}
