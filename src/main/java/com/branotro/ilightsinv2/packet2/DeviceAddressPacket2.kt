/*
 * Parses a device-address reply: the init block passes the array from initBaseValues to
 * initValues, which keeps the first two content bytes as deviceAddress. Factory.create turns short
 * input, a failed packetDataCheck or a broken packet into null.
 */
package com.branotro.ilightsinv2.packet2

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket

class DeviceAddressPacket2(packetData: ByteArray) : GatewayParamsPacket(packetData) {
    /**
     * Assigned by initValues during construction, so reading it on any constructed packet does not
     * throw.
     */
    lateinit var deviceAddress: ByteArray

    override fun getCommandDeviceAddress(): ByteArray = deviceAddress

    init {
        val contentData = initBaseValues(packetData)
        initValues(packetData, contentData)
    }

    protected override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)
        deviceAddress = contentData.copyOfRange(0, 2)
        // Reading bytes 2 to 4 makes content shorter than five bytes throw, and create then
        // returns null.
        val mac1 = contentData[2]
        val mac2 = contentData[3]
        val mac3 = contentData[4]
    }

    companion object Factory {
        fun create(packetData: ByteArray): DeviceAddressPacket2? {
            val packet = try {
                DeviceAddressPacket2(packetData)
            } catch (ex: IndexOutOfBoundsException) {
                return null
            }
            val isValid: Boolean = isValid(packet)
            return if (isValid && !packet.isBroken) {
                packet
            } else null
        }

        fun isValid(packet: DeviceAddressPacket2): Boolean {
            return packet.packetDataCheck()
        }
    }
}
