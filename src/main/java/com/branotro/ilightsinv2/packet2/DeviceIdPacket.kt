/*
 * Reads a two-byte device address from a gateway packet's content section during construction.
 * parse returns the packet only if it is not broken and packetDataCheck passes.
 */
package com.branotro.ilightsinv2.packet2

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket

class DeviceIdPacket(packetData: ByteArray) : GatewayParamsPacket(packetData) {

    lateinit var deviceAddress: ByteArray

    companion object {
        fun parse(packetData: ByteArray): DeviceIdPacket? {
            // A content section too short for the address copy throws IndexOutOfBoundsException in
            // the constructor. parse turns that into a null result, the same as any other rejected
            // packet.
            val packet = try {
                DeviceIdPacket(packetData)
            } catch (e: IndexOutOfBoundsException) {
                return null
            }
            return if (packet.isBroken || !isValid(packet)) {
                null
            } else {
                packet
            }
        }

        private fun isValid(packet: DeviceIdPacket): Boolean {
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
        deviceAddress=contentData.copyOfRange(0,2)
    }
}
