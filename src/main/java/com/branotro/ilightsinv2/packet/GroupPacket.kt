/*
 * Parses a group reply into addressing fields and a flag. Its initValues override runs the base
 * version and then ignores contentData, and parse returns the packet only when packetDataCheck
 * passes and isBroken is false.
 */
package com.branotro.ilightsinv2.packet

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.util.ByteBuffers

/**
 * Group reply; its fields are read at fixed offsets of the raw packet, not of the content.
 */
class GroupPacket(packetData: ByteArray) : GatewayParamsPacket(packetData) {

    lateinit var groupAddress: ByteArray
    lateinit var deviceAddress: ByteArray
    var endPoint: Byte = 0
        private set
    /**
     * Private with getFlag() as its accessor; making it public would clash with that function's
     * JVM name.
     */
    private var flag: Byte = 0

    init {
        initValues(packetData, initBaseValues(packetData))
    }

    fun getFlag(): Byte {
        return this.flag
    }

    override fun getCommandDeviceAddress(): ByteArray {
        return ByteBuffers.twoBytes
    }

    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)
        // Raw layout: 12..13 group address, 14..15 device address, 16 endpoint, 17 flag; packets
        // shorter than 18 bytes throw here.
        groupAddress = packetData.copyOfRange(fromIndex = 12, toIndex = 14)
        deviceAddress = packetData.copyOfRange(fromIndex = 14, toIndex = 16)
        endPoint = packetData[16]
        flag = packetData[17]
    }

    companion object {
        fun parse(packetData: ByteArray): GroupPacket? {
            val groupPacket = GroupPacket(packetData)
            if (groupPacket.packetDataCheck() and !groupPacket.isBroken) {
                return groupPacket
            } else {
                return null
            }
        }
    }
}
