/*
 * Uses the same fixed layout as AbstractGatewayPacket but is concrete and reports the shared
 * two-byte ByteBuffers constant as its device address. The MAC is at bytes 1 to 6, the command
 * order at byte 50, and the parameters run up to the checksum byte.
 */
package com.branotro.ilightsinv2.protocol

import com.branotro.ilightsinv2.util.ByteBuffers

open class GatewayPacket(packetData: ByteArray):BasePacket(packetData) {
    lateinit var gatewayMacAddress: ByteArray
    private var commandOrder: Byte = 0
    lateinit var params:ByteArray

    override fun getCommandDeviceAddress(): ByteArray {
        return ByteBuffers.twoBytes
    }

    override fun getCommandOrder(): Byte {
        return commandOrder
    }

    override fun initBaseValues(packetData: ByteArray):ByteArray {
        super.initBaseValues(packetData)
        val    dataLength = packetData.size
        gatewayMacAddress = packetData.copyOfRange(1, 7)
        val typeAndSystemVersion = packetData.copyOfRange(7, 31)
        val mcuAndBleVersion = packetData.copyOfRange(31, 47)
        val state = packetData[47]


        val wanSet = packetData.copyOfRange(48, 50)
        commandOrder = packetData[50]
        // A packet shorter than 51 bytes throws here, and BasePacket catches that by marking the
        // packet broken.
        params = packetData.copyOfRange(51, dataLength - 1)
        return params
    }
}
