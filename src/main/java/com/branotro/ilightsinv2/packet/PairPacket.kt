/*
 * Reads a code byte followed by a value byte from a gateway parameter packet's content.
 * Construction parses eagerly, and Factory.parse returns null when packetDataCheck fails or
 * isBroken is set.
 */
package com.branotro.ilightsinv2.packet

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.util.ByteBuffers

/**
 * 代码/值配对
 *
 */
class PairPacket(packetData: ByteArray) : GatewayParamsPacket(packetData) {
    // 代码
    var code = 0.toByte()
    // 数值
    var value = 0.toByte()

    override fun getCommandDeviceAddress(): ByteArray = ByteBuffers.twoBytes

    init {
        initValues(packetData, initBaseValues(packetData))
    }

    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)
        this.code = contentData[0 + 0]
        this.value = contentData[1 + 0]
    }

    companion object Factory {

        /**
         * Uses the non-short-circuit and, so both packetDataCheck and isBroken are evaluated.
         */
        fun parse(packetData: ByteArray): PairPacket? {
            val packet = PairPacket(packetData)
            return if (packet.packetDataCheck() and !packet.isBroken) {
                packet
            } else null

        }
    }


}
