/*
 * Extracts a device address from a gateway packet. Construction reads the content section through
 * initBaseValues and initValues, and parse returns null for packets that are broken or fail
 * packetDataCheck.
 */
package com.branotro.ilightsinv2.packet2

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket

class DeviceAddressPacket(packetData: ByteArray) : GatewayParamsPacket(packetData) {

    lateinit var deviceAddress: ByteArray

    companion object {
        fun parse(packetData: ByteArray): DeviceAddressPacket? {
            val packet = DeviceAddressPacket(packetData)
            return if (packet.isBroken || !isValid(packet)) {
                null
            } else {
                packet
            }
        }

        /**
         * 源数据包是否有效
         */
        private fun isValid(packet: DeviceAddressPacket): Boolean {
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
        // The first two content bytes are kept in received order, with no reverseBytes2 step. A
        // content shorter than two bytes makes this copy throw out of the constructor.
        deviceAddress=contentData.copyOfRange(0,2)
    }
}
