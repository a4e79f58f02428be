/*
 * Decodes one page of a group's member list. The header is a type byte, a two-byte group address,
 * a two-byte device count, a page byte and an item count, followed by three-byte NamedPacket
 * entries. The page byte feeds getPageIndex through clearHighBit and isLastPage through
 * isHighBitSet.
 */
package com.branotro.ilightsinv2.packet

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.g.message.NamedPacket
import com.branotro.ilightsinv2.util.ByteBuffers
import com.branotro.ilightsinv2.util.ByteUtils

class GroupDevicePacket(packetData: ByteArray) : GatewayParamsPacket(packetData) {
    var type: Byte = 0
    lateinit var groupAddress: ByteArray
    lateinit var deviceCount: ByteArray
    private var pageIndex: Byte = 0
    private var itemCount: Byte = 0
    var items: ArrayList<NamedPacket> = arrayListOf()

    init {
        initValues(packetData, initBaseValues(packetData))
    }

    fun getPageIndex(): Byte = ByteUtils.clearHighBit(pageIndex)

    fun isLastPage(): Boolean = ByteUtils.isHighBitSet(pageIndex)

    // Devices are sent in pages of 70; compares the page index with the page count
    fun hasMorePages(): Boolean {
        return getPageIndex() < ByteUtils.bytesToShort(deviceCount) / 70 + if (ByteUtils.bytesToShort(
                (deviceCount)
            ) % 70 == 0
        ) 0 else 1
    }

    override fun getCommandDeviceAddress(): ByteArray = ByteBuffers.twoBytes

    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)

        // The guard uses baseParamsLength from GatewayParamsPacket. At 2 or less, every field gets
        // a default, so the lateinit arrays are set and hasMorePages sees a count of 0 and returns
        // false. groupAddress and deviceCount then share one array instance.
        if (ByteUtils.bytesToShort(baseParamsLength) <= 2) {
            val empty = byteArrayOf(0, 0)
            type = 0
            groupAddress = empty
            deviceCount = empty
            pageIndex = 0
            itemCount = 0
            items = arrayListOf()
            return
        }

        var startIndex = 0
        fun getIndex(length: Int) = (startIndex until startIndex + length).also { startIndex += length }

        type = contentData[getIndex(1).start]
        groupAddress = contentData.slice(getIndex(2)).toByteArray()
        deviceCount = contentData.slice(getIndex(2)).toByteArray()
        pageIndex = contentData[getIndex(1).start]
        itemCount = contentData[getIndex(1).start]
        items = arrayListOf()
        // Each device entry is 3 bytes: 2-byte address followed by 1 byte
        repeat(minOf(itemCount.toInt(), (contentData.size - 7) / 3)) {
            startIndex = 7
            items.add(
                NamedPacket(
                    contentData.slice(startIndex + (it * 3) until startIndex + (it * 3) + 2).toByteArray(),
                    contentData[startIndex + (it * 3) + 2]
                )
            )
        }
    }

    companion object {
        fun parse(packetData: ByteArray): GroupDevicePacket? {
            val packet = GroupDevicePacket(packetData)

            //在构造函数中，可以进行异常判断，如果不合适，则返回空
            return if (isValid(packet) and !packet.isBroken) packet else null
        }

        private fun isValid(cfp: GroupDevicePacket): Boolean {
            return cfp.packetDataCheck()
        }
    }
}
