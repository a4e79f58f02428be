/*
 * Reads a mode byte and a 24-byte timer name from a gateway parameter packet's content. The
 * constructor parses them, and Factory.parse filters out packets that fail packetDataCheck or are
 * broken.
 */
package com.branotro.ilightsinv2.packet

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.util.ByteBuffers

/**
 * 定时器名称
 *
 */
class TimerNamePacket(packetData: ByteArray) : GatewayParamsPacket(packetData) {
    // 模式
    var mode = 0.toByte()
        private set
    // 定时器名称
    lateinit var timerName: ByteArray

    override fun getCommandDeviceAddress(): ByteArray = ByteBuffers.twoBytes

    init {
        initValues(packetData, initBaseValues(packetData))
    }

    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)
        this.mode = contentData[0 + 0]
        // Takes content bytes 1 to 24, so at least 25 bytes are needed or copyOfRange throws.
        this.timerName = contentData.copyOfRange(0 + 1, 0 + 1 + 24)
    }

    companion object Factory {

        fun parse(packetData: ByteArray): TimerNamePacket? {
            val packet = TimerNamePacket(packetData)
            return if (packet.packetDataCheck() and !packet.isBroken) {
                packet
            } else null

        }
    }


}
