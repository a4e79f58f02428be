/*
 * Decodes a countdown value plus month, day, hour and minute bytes from a gateway parameter
 * packet's content. The countdown is exposed as an Int via ByteUtils.bytesToShort, and
 * Factory.parse drops packets that fail packetDataCheck or are broken.
 */
package com.branotro.ilightsinv2.packet

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.util.ByteBuffers
import com.branotro.ilightsinv2.util.ByteUtils

/**
 * 倒数时间
 *
 */
class TimeUpdatePacket(packetData: ByteArray) : GatewayParamsPacket(packetData) {
    // 倒数时间
    lateinit var updateTimes: ByteArray

    // 月
    var month = 0.toByte()

    // 日
    var day = 0.toByte()

    // 时
    var hour = 0.toByte()

    // 分
    var minute = 0.toByte()

    /**
     * Recomputed from updateTimes on each access.
     */
    val updateTimeValue: Int
        get() = ByteUtils.bytesToShort(updateTimes)

    override fun getCommandDeviceAddress(): ByteArray = ByteBuffers.twoBytes

    init {
        initValues(packetData, initBaseValues(packetData))
    }

    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)
        // Layout: bytes 0-1 hold the countdown, then month, day, hour and minute sit at 2 to 5, so
        // six content bytes are required.
        this.updateTimes = contentData.copyOfRange(0, 2)
        this.month = contentData[0 + 2]
        this.day = contentData[1 + 2]
        this.hour = contentData[2 + 2]
        this.minute = contentData[3 + 2]
    }

    companion object Factory {

        fun parse(packetData: ByteArray): TimeUpdatePacket? {
            val packet = TimeUpdatePacket(packetData)
            return if (packet.packetDataCheck() and !packet.isBroken) {
                packet
            } else null

        }
    }
}
