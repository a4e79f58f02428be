/*
 * Wraps an acknowledgement reply: the constructor runs the base initValues on whatever
 * initBaseValues returns, and parse keeps the instance only when packetDataCheck passes and
 * isBroken is false.
 */
package com.branotro.ilightsinv2.packet

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.util.ByteBuffers

/**
 * Acknowledgement without fields of its own; only the base values are read.
 */
class AckPacket(packetData: ByteArray): GatewayParamsPacket(packetData) {
    init {
        initValues(packetData, initBaseValues(packetData))

    }

    override fun getCommandDeviceAddress(): ByteArray {
        return ByteBuffers.twoBytes
    }

    companion object {
        fun parse(packetData: ByteArray): AckPacket? {
            val ackPacket = AckPacket(packetData)
            // Both checks are evaluated, and a failing one yields null instead of an exception.
            if ((ackPacket.packetDataCheck() and !ackPacket.isBroken)) {
                return ackPacket
            }else {
                return null
            }
        }
    }
}
