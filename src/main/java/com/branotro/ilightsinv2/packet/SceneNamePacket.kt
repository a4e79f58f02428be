/*
 * Reads a scene index byte and a 24-byte scene name from a gateway parameter packet's content. The
 * packet is parsed at construction, and Factory.parse returns it only when packetDataCheck passes
 * and isBroken is false.
 */
package com.branotro.ilightsinv2.packet

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.util.ByteBuffers

/**
 * 场景名称
 *
 */
class SceneNamePacket(packetData: ByteArray) : GatewayParamsPacket(packetData) {
    // 场景序号
    var index = 0.toByte()
        private set
    // 场景名称
    lateinit var sceneName: ByteArray

    override fun getCommandDeviceAddress(): ByteArray = ByteBuffers.twoBytes

    init {
        initValues(packetData, initBaseValues(packetData))
    }

    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)
        this.index = contentData[0]
        // Copies bytes 1 through 24, so the content must hold at least 25 bytes; the name is kept
        // as raw bytes with no text decoding.
        this.sceneName = contentData.copyOfRange(0 + 1, 0 + 1 + 24)
    }

    companion object Factory {

        fun parse(packetData: ByteArray): SceneNamePacket? {
            val packet = SceneNamePacket(packetData)
            return if (packet.packetDataCheck() and !packet.isBroken) {
                packet
            } else null

        }
    }


}
