/*
 * A gateway packet type with no fields of its own. It declares no init block, so nothing here
 * reads the content section, and getCommandDeviceAddress reports ByteBuffers.twoBytes. parse still
 * returns null for broken packets or a failed packetDataCheck.
 */
package com.branotro.ilightsinv2.packet2

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.util.ByteBuffers

class EmptyPacket(packetData: ByteArray) : GatewayParamsPacket(packetData) {

    companion object {
        fun parse(packetData: ByteArray): EmptyPacket? {
            val packet = EmptyPacket(packetData)
            return if (packet.isBroken || !isValid(packet)) {
                null
            } else {
                packet
            }
        }

        private fun isValid(packet: EmptyPacket): Boolean {
            return packet.packetDataCheck()
        }
    }


    override fun getCommandDeviceAddress(): ByteArray {
        return ByteBuffers.twoBytes
    }
}
