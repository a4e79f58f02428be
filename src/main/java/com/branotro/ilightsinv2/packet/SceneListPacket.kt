/*
 * Decodes a scene list: a leading byte, a mode byte and an item count, then 42-byte records turned
 * into DataPacket objects. The mode byte is read two ways, getMode through clearHighBit and
 * enabled through isHighBitSet. The instance parse() hands back the item list itself, so changes a
 * caller makes to it show in the packet.
 */
package com.branotro.ilightsinv2.packet

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.g.message.DataPacket
import com.branotro.ilightsinv2.util.ByteBuffers
import com.branotro.ilightsinv2.util.ByteUtils

class SceneListPacket(packetData: ByteArray) : GatewayParamsPacket(packetData) {
    private var mode: Byte = 0
    private var itemCount: Byte = 0
    private var items: ArrayList<DataPacket> = arrayListOf()

    init {
        initValues(packetData, initBaseValues(packetData))
    }

    fun parse(): ArrayList<DataPacket> {
        return items
    }

    fun getMode(): Byte = ByteUtils.clearHighBit(mode)

    fun enabled(): Boolean = ByteUtils.isHighBitSet(mode)

    override fun getCommandDeviceAddress(): ByteArray = ByteBuffers.twoBytes

    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)
        var startIndex = 0
        fun getIndex(length: Int) = (startIndex until startIndex + length).also { startIndex += length }

        // Advances the cursor past offset 0 so mode comes from offset 1 and itemCount from offset
        // 2.
        contentData[getIndex(1).start]
        mode = contentData[getIndex(1).start]
        itemCount = contentData[getIndex(1).start]
        items = arrayListOf()
        // Each entry is 42 bytes: 1 byte, 24 bytes, 16 bytes, 1 byte
        items.addAll((0 until minOf(itemCount.toInt(), (contentData.size - 3) / 42)).map {
            startIndex = 3
            DataPacket(
                contentData[startIndex + (it * 42)],
                contentData.slice(startIndex + (it * 42) + 1 until startIndex + (it * 42) + 25).toByteArray(),
                contentData.slice(startIndex + (it * 42) + 25 until startIndex + (it * 42) + 41).toByteArray(),
                contentData[startIndex + (it * 42) + 41]
            )
        })
    }

    companion object {
        fun parse(packetData: ByteArray): SceneListPacket? {
            val packet = SceneListPacket(packetData)

            //在构造函数中，可以进行异常判断，如果不合适，则返回空
            return if (isValid(packet) and !packet.isBroken) packet else null
        }

        private fun isValid(cfp: SceneListPacket): Boolean {
            return cfp.packetDataCheck()
        }
    }
}
