/*
 * Parses an acknowledgement reply on top of GatewayParamsPacket. The constructor splits the
 * content through initBaseValues and initValues, and parse turns short input or a failed check
 * into null.
 */
package com.branotro.ilightsinv2.packet2

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket

class AckPacket(packetData: ByteArray) : GatewayParamsPacket(packetData) {
    private var deviceAddress: ByteArray = ByteArray(0)

    init {
        initValues(packetData, initBaseValues(packetData))
    }

    companion object AckPacketFactory {

        /**
         * Returns null when the constructor throws IndexOutOfBoundsException on short input, when
         * packetDataCheck fails, or when isBroken is set.
         */
        fun parse(packetData: ByteArray): AckPacket? {
            val parsedPacket = try {
                AckPacket(packetData)
            } catch (e: IndexOutOfBoundsException) {
                return null
            }
            // On Booleans, `and` evaluates both sides before combining them.
            if (parsedPacket.packetDataCheck() and !parsedPacket.isBroken) {
                return parsedPacket
            }
            return null
        }
    }

    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)

        // Init Ack Packet Values
        deviceAddress = contentData.copyOfRange(0, 2)
        val unknownByte = contentData[2]
        val port = contentData[3]
        val checkSum = contentData[4]
    }

    override fun getCommandDeviceAddress(): ByteArray = deviceAddress
}
