/*
 * Parses a device status packet and keeps only the two-byte address at the front of its content
 * for getCommandDeviceAddress. parse returns null for broken packets or a failed packetDataCheck.
 */
package com.branotro.ilightsinv2.packet2

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.util.ByteBuffers

class DeviceStatusPacket(packetData: ByteArray) : GatewayParamsPacket(packetData) {
    //地址数据
    private var deviceAddress = ByteBuffers.twoBytes


    companion object {
        fun parse(packetData: ByteArray): DeviceStatusPacket? {
            // Construction is not wrapped here as it is in DeviceIdPacket, so a content shorter
            // than four bytes throws out of parse instead of becoming null.
            val packet = DeviceStatusPacket(packetData)
            return if (packet.isBroken || !isValid(packet)) {
                null
            } else {
                packet
            }
        }

        private fun isValid(packet: DeviceStatusPacket): Boolean {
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
        val state = contentData[3]
    }
}
