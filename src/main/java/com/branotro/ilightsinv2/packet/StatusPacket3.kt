/*
 * Reads one status byte at content offset 0 after GatewayParamsPacket has split the packet. The
 * instance parse() returns that byte, while the companion parse builds the packet and returns null
 * if packetDataCheck fails or isBroken is set.
 */
package com.branotro.ilightsinv2.packet

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.util.ByteBuffers

class StatusPacket3(packetData: ByteArray) : GatewayParamsPacket(packetData) {
    private var status: Byte = 0

    /**
     * Stays below the status declaration, because initializers run in order and would otherwise
     * reset status to 0. Empty content throws here.
     */
    init {
        initValues(packetData, initBaseValues(packetData))
    }

    /**
     * Returns only the status byte; the base fields come from GatewayParamsPacket.
     */
    fun parse(): Byte {
        return status
    }

    override fun getCommandDeviceAddress(): ByteArray = ByteBuffers.twoBytes

    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)
        var startIndex = 0
        fun getIndex(length: Int) = (startIndex until startIndex + length).also { startIndex += length }

        status = contentData[getIndex(1).start]
    }

    companion object {
        fun parse(packetData: ByteArray): StatusPacket3? {
            val packet = StatusPacket3(packetData)

            //在构造函数中，可以进行异常判断，如果不合适，则返回空
            return if (isValid(packet) and !packet.isBroken) packet else null
        }

        private fun isValid(cfp: StatusPacket3): Boolean {
            return cfp.packetDataCheck()
        }
    }
}
