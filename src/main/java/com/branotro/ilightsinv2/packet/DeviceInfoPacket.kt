/*
 * Reads a device kind byte and a level byte from the content of a gateway parameter packet. The
 * packet is built in the constructor, and Factory.parse accepts it only when packetDataCheck
 * passes and isBroken is false.
 */
package com.branotro.ilightsinv2.packet

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.util.ByteBuffers

/**
 * 设备内容
 *
 */
class DeviceInfoPacket(packetData: ByteArray) : GatewayParamsPacket(packetData) {
    // 设备类型
    var kind: Byte = 0
    // 设备等级
    var level: Byte = 0

    override fun getCommandDeviceAddress(): ByteArray = ByteBuffers.twoBytes

    init {
        initValues(packetData, initBaseValues(packetData))
    }

    /**
     * Needs at least two content bytes; a shorter array makes the indexing throw during
     * construction, before parse can reject the packet.
     */
    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)
        this.kind = contentData[0 + 0]
        this.level = contentData[1 + 0]
    }

    companion object Factory {

        fun parse(packetData: ByteArray): DeviceInfoPacket? {
            val packet = DeviceInfoPacket(packetData)
            return if (packet.packetDataCheck() and !packet.isBroken) {
                packet
            } else null

        }
    }


}
