/*
 * Decodes a gateway parameter answer into a two-byte update-times field and a variable-length
 * state array that holds every remaining content byte. parse keeps the packet only when the base
 * checks pass.
 */
package com.branotro.ilightsinv2.packet

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.util.ByteBuffers

class StateArrayPacket(packetData: ByteArray) : GatewayParamsPacket(packetData) {
    lateinit var updateTimes: ByteArray
    lateinit var stateArray: ByteArray

    init {
        initValues(packetData, initBaseValues(packetData))
    }

    override fun getCommandDeviceAddress(): ByteArray = ByteBuffers.twoBytes

    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)
        updateTimes = contentData.copyOfRange(0, 2)
        // Takes everything from offset 2 on, so exactly two content bytes give an empty array,
        // while fewer than two make the copy above throw.
        stateArray = contentData.copyOfRange(2, contentData.size)
    }

    companion object {
        fun parse(packetData: ByteArray): StateArrayPacket? {
            val packet = StateArrayPacket(packetData)
            return if (packet.packetDataCheck() and !packet.isBroken)
                packet
            else null
        }
    }
}
