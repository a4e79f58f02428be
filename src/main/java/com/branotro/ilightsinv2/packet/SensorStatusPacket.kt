/*
 * Decodes a sensor status answer with the same six-byte layout as SensorInfoPacket: a two-byte
 * identifier followed by kind, reading, battery and signal bytes. The constructor parses at once,
 * and parse discards the packet when the base checks fail.
 */
package com.branotro.ilightsinv2.packet

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.util.ByteUtils
import com.branotro.ilightsinv2.util.ByteBuffers

class SensorStatusPacket(packetData: ByteArray) : GatewayParamsPacket(packetData) {
    /**
     * The property initializer runs before the init block below because it is declared first, so
     * parsing replaces this default.
     */
    private var sensorIdBytes: ByteArray = ByteBuffers.twoBytes
    /**
     * Recomputed from sensorIdBytes through ByteUtils.bytesToShort on every read.
     */
    val sensorId: Int
        get() = ByteUtils.bytesToShort(sensorIdBytes)
    var kind: Byte = 0
        private set
    var reading: Byte = 0
        private set
    var battery: Byte = 0
        private set
    var signal: Byte = 0
        private set

    init {
        initValues(packetData, initBaseValues(packetData))
    }

    override fun getCommandDeviceAddress(): ByteArray = ByteBuffers.twoBytes

    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)
        sensorIdBytes = contentData.copyOfRange(0, 2)
        kind = contentData[2]
        reading = contentData[3]
        battery = contentData[4]
        signal = contentData[5]
    }

    companion object {
        fun parse(packetData: ByteArray): SensorStatusPacket? {
            val packet = SensorStatusPacket(packetData)
            return if (packet.packetDataCheck() and !packet.isBroken)
                packet
            else null
        }
    }
}
