/*
 * Reads a gateway packet laid out at fixed offsets: the MAC at bytes 1 to 6, the command order at
 * byte 50, and the parameters after it.
 */
package com.branotro.ilightsinv2.protocol

abstract class AbstractGatewayPacket(packetData: ByteArray):BasePacket(packetData) {
    lateinit var gatewayMacAddress: ByteArray
    private var commandOrder: Byte = 0
    lateinit var params:ByteArray

    override fun getCommandOrder(): Byte {
        return commandOrder
    }

    override fun initBaseValues(packetData: ByteArray):ByteArray {
        gatewayMacAddress = packetData.copyOfRange(1, 7)
        val typeAndSystemVersion = packetData.copyOfRange(7, 31)
        val mcuAndBleVersion = packetData.copyOfRange(31, 47)
        val state = packetData[47]


        val wanSet = packetData.copyOfRange(48, 50)
        commandOrder = packetData[50]
        // The last byte is the checksum, so it is left out. A packet under 51 bytes throws here,
        // and BasePacket then marks it broken.
        params = packetData.copyOfRange(51, packetData.size - 1)
        return params
    }
}
