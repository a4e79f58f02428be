/*
 * Decodes a reply that holds a two-byte key and a two-byte value after one leading byte. The
 * instance parse() returns the key and getValue() returns the value. Use the companion parse,
 * which yields null unless packetDataCheck passes and isBroken is clear.
 */
package com.branotro.ilightsinv2.packet

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.util.ByteBuffers
import com.branotro.ilightsinv2.util.ByteUtils

class AddressedPacket(packetData: ByteArray) : GatewayParamsPacket(packetData) {
    private var key = ByteUtils.shortToBytes(0)
    private var value = ByteUtils.shortToBytes(0)

    init {
        initValues(packetData, initBaseValues(packetData))
    }

    fun parse(): ByteArray {
        return key
    }

    fun getValue(): ByteArray = value

    override fun getCommandDeviceAddress(): ByteArray = ByteBuffers.twoBytes

    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)

        var startIndex = 0
        fun getIndex(length: Int) = (startIndex until startIndex + length).also { startIndex += length }

        // Reading this byte only moves the cursor, so key lands at offsets 1 to 2 and value at 3
        // to 4. Content shorter than 5 bytes throws from the constructor.
        contentData[getIndex(1).start]
        key = contentData.slice(getIndex(2)).toByteArray()
        value = contentData.slice(getIndex(2)).toByteArray()
    }

    companion object {
        fun parse(packetData: ByteArray): AddressedPacket? {
            val packet = AddressedPacket(packetData)

            //在构造函数中，可以进行异常判断，如果不合适，则返回空
            return if (isValid(packet) and !packet.isBroken) packet else null
        }

        private fun isValid(cfp: AddressedPacket): Boolean {
            return cfp.packetDataCheck()
        }
    }
}
