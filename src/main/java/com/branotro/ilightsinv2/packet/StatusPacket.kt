/*
 * Reads a single status byte from the first content byte of a gateway parameter packet;
 * Factory.parse returns the packet or null depending on packetDataCheck and isBroken.
 */
package com.branotro.ilightsinv2.packet

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.util.ByteBuffers

/**
 * 网关状态
 *
 */
class StatusPacket(packetData: ByteArray) : GatewayParamsPacket(packetData) {
    // 状态
    var status = 0.toByte()

    override fun getCommandDeviceAddress(): ByteArray = ByteBuffers.twoBytes


    /**
     * Placed after the status initializer, so the parsed byte is not overwritten with zero.
     */
    init {
        initValues(packetData, initBaseValues(packetData))
    }

    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)
        this.status = contentData[0]
    }

    companion object Factory {

        fun parse(packetData: ByteArray): StatusPacket? {
            val packet = StatusPacket(packetData)
            return if (packet.packetDataCheck() and !packet.isBroken) {
                packet
            } else null

        }
    }


}
