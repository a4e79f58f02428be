/*
 * Builds a packet object from gateway data and records the first two content bytes as the address
 * that getCommandDeviceAddress reports. parse returns null for broken or check-failing packets,
 * and also when the content is too short to index.
 */
package com.branotro.ilightsinv2.packet2

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.util.ByteBuffers

class DeviceInfoPacket(packetData: ByteArray) : GatewayParamsPacket(packetData) {
    //地址数据
    private var deviceAddress: ByteArray = ByteBuffers.twoBytes

    companion object {
        fun parse(packetData: ByteArray): DeviceInfoPacket? {
            val packet = try {
                DeviceInfoPacket(packetData)
            } catch (e: IndexOutOfBoundsException) {
                return null
            }
            return if (packet.isBroken || !isValid(packet)) {
                null
            } else {
                packet
            }
        }

        private fun isValid(packet: DeviceInfoPacket): Boolean {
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
        val clusterID  = contentData.copyOfRange(3, 5)
    }
}
