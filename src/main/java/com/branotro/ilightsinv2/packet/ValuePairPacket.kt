/*
 * Reads two parameter bytes, first and second, from the start of a gateway parameter packet's
 * content. Construction parses them, and Factory.parse returns null for packets that
 * packetDataCheck or isBroken reject.
 */
package com.branotro.ilightsinv2.packet

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.util.ByteBuffers

/**
 * 双字节参数
 *
 */
class ValuePairPacket(packetData: ByteArray) : GatewayParamsPacket(packetData) {
    // 第一参数
    var first = 0.toByte()
    // 第二参数
    var second = 0.toByte()

    override fun getCommandDeviceAddress(): ByteArray = ByteBuffers.twoBytes

    init {
        initValues(packetData, initBaseValues(packetData))
    }

    /**
     * super.initValues runs first, then bytes 0 and 1 are copied; fewer than two content bytes
     * make the constructor throw.
     */
    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)
        this.first = contentData[0 + 0]
        this.second = contentData[1 + 0]
    }

    companion object Factory {

        fun parse(packetData: ByteArray): ValuePairPacket? {
            val packet = ValuePairPacket(packetData)
            return if (packet.packetDataCheck() and !packet.isBroken) {
                packet
            } else null

        }
    }


}
