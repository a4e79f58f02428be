/*
 * Decodes an area's time-based configuration from a gateway parameter answer. initBaseValues
 * supplies the content bytes, and initValues copies a version byte into read-only properties. For
 * longer answers it also copies five time/flag pairs and a mode byte. parse is the checked entry
 * point.
 */
package com.branotro.ilightsinv2.packet

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.util.ByteUtils
import com.branotro.ilightsinv2.util.ByteBuffers

class AreaConfigPacket(packetData: ByteArray) : GatewayParamsPacket(packetData) {
    private var versionByte: Byte = 0
    var startTime: ByteArray
        private set
    var startFlags: Byte = 0
        private set
    var endTime: ByteArray
        private set
    var endFlags: Byte = 0
        private set
    var mode: Byte = 0
        private set
    var dimTime: ByteArray
        private set
    var dimFlags: Byte = 0
        private set
    var colorTime: ByteArray
        private set
    var colorFlags: Byte = 0
        private set
    var maxTime: ByteArray
        private set
    var maxFlags: Byte = 0
        private set

    /**
     * Kotlin runs init blocks in textual order, so these defaults must stay above the parsing
     * block or they would overwrite the parsed times.
     */
    init {
        startTime = ByteBuffers.twoBytes
        endTime = ByteBuffers.twoBytes
        dimTime = ByteBuffers.twoBytes
        colorTime = ByteBuffers.twoBytes
        maxTime = ByteBuffers.twoBytes
    }

    init {
        initValues(packetData, initBaseValues(packetData))
    }

    val configVersion: Byte
        get() = ByteUtils.clearHighBit(versionByte)

    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)
        versionByte = contentData[0]
        // short answers only carry the first byte
        if (contentData.size > 3) {
            val subType = contentData[1]
            // Each setting is a two-byte time followed by one flag byte: start 2–3 with flags 4,
            // end 5–6/7, then mode alone at 8, dim 9–10/11, color 12–13/14, max 15–16/17.
            startTime = contentData.copyOfRange(2, 4)
            startFlags = contentData[4]
            endTime = contentData.copyOfRange(5, 7)
            endFlags = contentData[7]
            mode = contentData[8]
            dimTime = contentData.copyOfRange(9, 11)
            dimFlags = contentData[11]
            colorTime = contentData.copyOfRange(12, 14)
            colorFlags = contentData[14]
            maxTime = contentData.copyOfRange(15, 17)
            maxFlags = contentData[17]
        }
    }

    public override fun getCommandDeviceAddress(): ByteArray = ByteBuffers.twoBytes

    companion object {
        fun parse(packetData: ByteArray): AreaConfigPacket? {
            val packet = AreaConfigPacket(packetData)
            // Both checks are evaluated because infix and does not short-circuit; failing either
            // yields null instead of the packet.
            return if (packet.packetDataCheck() and !packet.isBroken)
                packet
            else null
        }
    }
}
