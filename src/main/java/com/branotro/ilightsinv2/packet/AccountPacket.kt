/*
 * Decodes an account reply: GatewayParamsPacket splits off the content bytes, then initValues
 * reads a type byte at offset 0 and a 24-byte name at offsets 1 to 24. The companion parse returns
 * null when packetDataCheck fails or isBroken is set.
 */
package com.branotro.ilightsinv2.packet

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.util.ByteBuffers

class AccountPacket(packetData: ByteArray) : GatewayParamsPacket(packetData) {
    var type: Byte = 0
    lateinit var accountName: ByteArray

    /**
     * Keep this block below the fields, since initializers run in declaration order and would
     * otherwise reset type after parsing.
     */
    init {
        initValues(packetData, initBaseValues(packetData))
    }

    override fun getCommandDeviceAddress(): ByteArray = ByteBuffers.twoBytes

    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)
        var startIndex = 0
        fun getIndex(length: Int) = (startIndex until startIndex + length).also { startIndex += length }

        type = contentData[getIndex(1).start]
        accountName = contentData.slice(getIndex(24)).toByteArray()
    }

    companion object {
        fun parse(packetData: ByteArray): AccountPacket? {
            val packet = AccountPacket(packetData)

            //在构造函数中，可以进行异常判断，如果不合适，则返回空
            return if (isValid(packet) and !packet.isBroken) packet else null
        }

        private fun isValid(cfp: AccountPacket): Boolean {
            return cfp.packetDataCheck()
        }
    }
}
