/*
 * An open packet type that reads address, endpoint and state, in that order, from the first four
 * content bytes during construction. parse returns null for broken or check-failing packets.
 */
package com.branotro.ilightsinv2.packet2

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket

open class EndpointPacket(packetData: ByteArray) : GatewayParamsPacket(packetData) {
    /**
     * These defaults come before the init block in source order, so initValues overwrites them
     * rather than the reverse. Placing them after the init block would reset every parsed value.
     */
    var deviceAddress: ByteArray=ByteArray(0)
    var endPoint: Byte=0
    var state: Byte=0

    companion object {
        fun parse(packetData: ByteArray): EndpointPacket? {
            val packet = EndpointPacket(packetData)
            return if (packet.isBroken || !isValid(packet)) {
                null
            } else {
                packet
            }
        }

        private fun isValid(packet: EndpointPacket): Boolean {
            return packet.packetDataCheck()
        }
    }


    init {
        val contentData = initBaseValues(packetData)
        initValues(packetData, contentData)
    }

    override fun getCommandDeviceAddress(): ByteArray {
        return deviceAddress
    }

    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)
        deviceAddress = contentData.copyOfRange(0, 2)
        endPoint = contentData[2]
        state = contentData[3]
    }
}
