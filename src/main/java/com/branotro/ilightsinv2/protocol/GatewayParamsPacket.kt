/*
 * Parses a short gateway header: byte 1 plus one, the MAC at bytes 2 to 7, a state byte, a
 * two-byte length, the command order at byte 11, and then the parameters. packetDataCheck rejects
 * state 0 before it tests the length and checksum.
 */
package com.branotro.ilightsinv2.protocol

abstract class GatewayParamsPacket(packetData:ByteArray):BasePacket(packetData) {
    var recAccountNum: Byte = 0
        private set
    lateinit var baseGatewayMacAddress: ByteArray
        private set
    var baseState: Byte = 0
        private set
    lateinit var baseParamsLength: ByteArray
        private set
    var packetCommandOrder: Byte = 0
        private set
    lateinit var params: ByteArray
        private set

    // BasePacket parsed the header before the initialisers above ran, so it is read again here.
    init {
        if (!isBroken) initBaseValues(packetData)
    }

    private val LENGTH_MIN: Int = 12
    override fun getLENGTH_MIN(): Int {
        return LENGTH_MIN
    }

    override fun getCommandOrder(): Byte {
        return packetCommandOrder
    }

    override fun initBaseValues(packetData: ByteArray):ByteArray {
        super.initBaseValues(packetData)
        // The addition wraps at one byte, so 0x7F becomes -128 and 0xFF becomes 0.
        recAccountNum = (packetData[1] + 1).toByte()
        baseGatewayMacAddress = packetData.copyOfRange(2, 8)
        baseState = packetData[8]
        baseParamsLength = packetData.copyOfRange(9, 11)
        packetCommandOrder = packetData[11]
        // Takes bytes 12 up to the last byte, leaving out the trailing checksum.
        params = packetData.copyOfRange(12, packetData.size - 1)
        return params
    }

    override fun packetDataCheck(): Boolean {
        if (baseState.toInt() == 0x00) {
            return false
        }
        return super.packetDataCheck()
    }
}
