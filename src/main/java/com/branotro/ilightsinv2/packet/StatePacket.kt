/*
 * Decodes a gateway parameter answer into a state byte and a mode byte, parsing in the
 * constructor. parse returns the packet only when the base checks pass.
 */
package com.branotro.ilightsinv2.packet

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.util.ByteBuffers

class StatePacket(packetData: ByteArray) : GatewayParamsPacket(packetData) {
    var state: Byte = 0
        private set
    var mode: Byte = 0
        private set

    init {
        initValues(packetData, initBaseValues(packetData))
    }

    override fun getCommandDeviceAddress(): ByteArray = ByteBuffers.twoBytes

    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)
        // Content byte 0 is the state and byte 1 the mode; anything after them is ignored.
        state = contentData[0]
        mode = contentData[1]
    }

    companion object {
        fun parse(packetData: ByteArray): StatePacket? {
            val packet = StatePacket(packetData)
            return if (packet.packetDataCheck() and !packet.isBroken)
                packet
            else null
        }
    }
}
