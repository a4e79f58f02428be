/*
 * Reads a mode byte and a value byte from the content of a gateway parameter packet;
 * initBaseValues supplies that content array, and Factory.parse applies packetDataCheck and
 * isBroken before returning the packet.
 */
package com.branotro.ilightsinv2.packet

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.util.ByteBuffers

/**
 * 两字节参数
 *
 */
class BytePairPacket(packetData: ByteArray) : GatewayParamsPacket(packetData) {
    // 模式
    var mode = 0.toByte()
    // 数值
    var value = 0.toByte()


    override fun getCommandDeviceAddress(): ByteArray = ByteBuffers.twoBytes

    /**
     * Sits below the field initializers, so the parsed bytes are not reset to zero afterwards.
     */
    init {
        initValues(packetData, initBaseValues(packetData))
    }

    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)
        this.mode = contentData[0 + 0]
        this.value = contentData[1 + 0]
    }

    companion object Factory {

        fun parse(packetData: ByteArray): BytePairPacket? {
            val packet = BytePairPacket(packetData)
            return if (packet.packetDataCheck() and !packet.isBroken) {
                packet
            } else null

        }
    }


}
