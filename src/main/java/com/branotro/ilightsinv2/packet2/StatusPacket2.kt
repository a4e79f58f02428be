/*
 * Decodes a status reply from a gateway packet. initValues reads fixed content offsets into
 * fields, and parse returns a packet only when it passes its checks and its header byte is 0xFF.
 * Unlike ConfigPacket, timer and power sit after a three-byte block that is read but not stored.
 */
package com.branotro.ilightsinv2.packet2

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.util.ByteBuffers

class StatusPacket2(packetData: ByteArray) : GatewayParamsPacket(packetData) {
    var deviceAddress: ByteArray = ByteBuffers.twoBytes
    var color: ByteArray = ByteBuffers.twoBytes
    var brightness: Byte = 0
    var timing: ByteArray = ByteBuffers.twoBytes
    var mode: Byte = 0
    var timer: ByteArray = ByteBuffers.twoBytes
    var power: Byte = 0
    var header: Byte = 0

    /**
     * Runs after the field initializers, so the parsed values replace the defaults.
     */
    init {
        initValues(packetData, initBaseValues(packetData))
    }

    companion object StatusPacketFactory {
        fun parse(packetData: ByteArray): StatusPacket2? {
            val parsedPacket = try {
                StatusPacket2(packetData)
            } catch (e: IndexOutOfBoundsException) {
                return null
            }
            // `or` evaluates both sides; either a failed packetDataCheck or a set isBroken rejects
            // the packet.
            if (!parsedPacket.packetDataCheck() or parsedPacket.isBroken) {
                return null
            }
            // Only content whose byte 2 is 0xFF is accepted as a status packet.
            if (parsedPacket.header != 0xFF.toByte()) return null
            return parsedPacket
        }
    }

    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)

        // Init Status Packet Values
        deviceAddress = contentData.copyOfRange(0, 2)
        header = contentData[2]
        color = contentData.copyOfRange(3, 5)
        brightness = contentData[5]
        timing = contentData.copyOfRange(6, 8)
        mode = contentData[8]
        val prevMode = contentData.copyOfRange(9, 11)
        val prevPower = contentData[11]
        timer = contentData.copyOfRange(12, 14)
        power = contentData[14];
    }

    override fun getCommandDeviceAddress(): ByteArray = deviceAddress
}
