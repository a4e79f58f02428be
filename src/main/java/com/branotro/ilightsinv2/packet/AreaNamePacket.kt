/*
 * Decodes an area's identifier and fixed-width name from a gateway parameter answer. The
 * constructor parses at once, and parse keeps the packet only when the base checks pass.
 */
package com.branotro.ilightsinv2.packet

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.util.ByteBuffers

class AreaNamePacket(packetData: ByteArray) : GatewayParamsPacket(packetData) {
    lateinit var areaName: ByteArray
    var areaId: Byte = 0
        private set

    init {
        initValues(packetData, initBaseValues(packetData))
    }

    override fun getCommandDeviceAddress(): ByteArray = ByteBuffers.twoBytes

    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)
        areaId = contentData[0]
        // Bytes 1 to 24 form the 24-byte name because copyOfRange excludes 25, so the content
        // needs at least 25 bytes.
        areaName = contentData.copyOfRange(1, 25)
    }

    companion object {
        fun parse(packetData: ByteArray): AreaNamePacket? {
            val packet = AreaNamePacket(packetData)
            return if (packet.packetDataCheck() and !packet.isBroken)
                packet
            else null
        }
    }
}
