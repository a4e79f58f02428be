/*
 * Decodes a scene definition made of a flag byte, a 24-byte name, a device count and a run of
 * 14-byte device records, which are turned into SceneDevice objects. Parsing happens in the
 * constructor through initValues. Factory.parse keeps the result only when the packet passes
 * packetDataCheck and is not broken.
 */
package com.branotro.ilightsinv2.packet

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.util.ByteBuffers
import com.branotro.ilightsinv2.g.message.SceneDevice

/**
 * 场景内容
 *
 */
class SceneDataPacket(packetData: ByteArray) : GatewayParamsPacket(packetData) {
    // 操作标志
    var flag = 0.toByte()

    // 场景名称      24字节
    lateinit var sceneName: ByteArray

    // 设备个数      1字节
    var entryCount = 0.toByte()
        private set

    // 设备
    var entries = arrayListOf<SceneDevice>()
        private set

    override fun getCommandDeviceAddress(): ByteArray = ByteBuffers.twoBytes

    init {
        initValues(packetData, initBaseValues(packetData))
    }

    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)
        this.flag = contentData[0]
        // 提取24个字节作为场景名
        sceneName = contentData.copyOfRange(0 + 1, 0 + 1 + 24)
        this.entryCount = contentData[24 + 1]
        // 该字节读取后未使用
        val nextByte = contentData.getOrNull(24 + 1 + 1)
        // Replaces the list so that a repeated initValues call does not append to old entries.
        this.entries = arrayListOf()
        // 按实际内容长度限制可读取的设备个数
        val availableCount = ((contentData.size - (0 + 1 + 24 + 1)) / 14).coerceAtLeast(0)
        (0 until minOf(entryCount.toInt(), availableCount)).map {
            // 每次循环提取14个字节
            val startIndex = 0 + 1 + 24 + 1 + it * 14
            SceneDevice(
                    // 类型
                    contentData[startIndex],
                    // 地址 2字节
                    contentData.copyOfRange(startIndex + 1, startIndex + 3),
                    // 状态
                    contentData[startIndex + 3],
                    // 参数 10字节
                    contentData.copyOfRange(startIndex + 4, startIndex + 4 + 10),
                    -1,
                    -1
            )
        }.forEach { entries.add(it) }
    }

    companion object Factory {

        fun parse(packetData: ByteArray): SceneDataPacket? {
            val packet = SceneDataPacket(packetData)
            return if (packet.packetDataCheck() and !packet.isBroken) {
                packet
            } else null

        }
    }


}
