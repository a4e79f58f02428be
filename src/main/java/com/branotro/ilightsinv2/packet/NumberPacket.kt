/*
 * Decodes a two-byte number and a one-byte flag from a gateway parameter packet's content, and
 * exposes the number as an Int through ByteUtils.bytesToShort.
 */
package com.branotro.ilightsinv2.packet

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.util.ByteBuffers
import com.branotro.ilightsinv2.util.ByteUtils

/**
 * 数值参数
 *
 */
class NumberPacket(packetData: ByteArray) : GatewayParamsPacket(packetData) {
    // 数值
    lateinit var num: ByteArray
    // 标志
    var flag: Byte = 0
    /**
     * Computed on each read from num, so later changes to num show up here.
     */
    val numberValue: Int
        get() = ByteUtils.bytesToShort(num)

    override fun getCommandDeviceAddress(): ByteArray = ByteBuffers.twoBytes

    init {
        initValues(packetData, initBaseValues(packetData))
    }

    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)
        // Content layout: bytes 0 and 1 are the number and byte 2 is the flag, so at least three
        // bytes are needed.
        this.num = contentData.copyOfRange(0 + 0, 0 + 0 + 2)
        this.flag = contentData[0 + 0 + 2]
    }

    companion object Factory {

        fun parse(packetData: ByteArray): NumberPacket? {
            val packet = NumberPacket(packetData)
            return if (packet.packetDataCheck() and !packet.isBroken) {
                packet
            } else null

        }
    }


}
