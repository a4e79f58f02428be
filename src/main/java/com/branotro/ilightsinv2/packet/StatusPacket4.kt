/*
 * Parses a gateway status reply into a two-byte payload, four single-byte fields the content must
 * hold, and three optional bytes that stay 0 when the content ends early.
 */
package com.branotro.ilightsinv2.packet

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.util.ByteUtils
import com.branotro.ilightsinv2.util.ByteBuffers

/**
 * Device status
 */
class StatusPacket4(packetData: ByteArray) : GatewayParamsPacket(packetData) {
    var type: Byte = 0
    var channel: Byte = 0
    var mode: Byte = 0
    var status: Byte = 0
    var brightness: Byte = 0
    var temperature: Byte = 0
    var flags: Byte = 0
    private var payload: ByteArray = ByteBuffers.twoBytes

    /**
     * Converts the two payload bytes with ByteUtils.bytesToShort each time the value is read.
     */
    val payloadValue: Int
        get() = ByteUtils.bytesToShort(payload)

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so keeping this
     * block after the defaults stops them from overwriting parsed values.
     */
    init {
        initValues(packetData, initBaseValues(packetData))
    }

    override fun getCommandDeviceAddress(): ByteArray {
        return ByteBuffers.twoBytes
    }

    companion object Factory {
        fun parse(packetData: ByteArray): StatusPacket4? {
            val packet = StatusPacket4(packetData)
            return if (packet.packetDataCheck() and !packet.isBroken) packet else null
        }
    }

    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)
        payload = contentData.copyOfRange(0, 2)
        type = contentData[2]
        channel = contentData[3]
        mode = contentData[4]
        status = contentData[5]
        // Each byte is stored before the next is read. So 7 content bytes set brightness, fail at
        // temperature, and leave temperature and flags at 0. Content under 6 bytes throws before
        // this block.
        try {
            brightness = contentData[6]
            temperature = contentData[7]
            flags = contentData[8]
        } catch (e: Exception) {
            // the trailing bytes may be absent
        }
    }

}
