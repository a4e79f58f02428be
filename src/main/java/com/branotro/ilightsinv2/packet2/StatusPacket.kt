/*
 * Reads a status packet's content during construction and keeps its first two bytes as the address
 * returned by getCommandDeviceAddress. parse returns null when the packet is broken or
 * packetDataCheck fails.
 */
package com.branotro.ilightsinv2.packet2

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket

class StatusPacket(packetData: ByteArray) : GatewayParamsPacket(packetData) {
    //地址数据
    private var deviceAddress: ByteArray = ByteArray(0)

    companion object {
        fun parse(packetData: ByteArray): StatusPacket? {
            val packet = StatusPacket(packetData)
            return if (packet.isBroken || !isValid(packet)) {
                null
            } else {
                packet
            }
        }

        private fun isValid(packet: StatusPacket): Boolean {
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
        val endPoint = contentData[2]
        val cmdID = contentData[3]
    }
}
