/*
 * Decodes one page of a device listing. The header is a status byte, a two-byte total count, a
 * page byte and an item count, and three-byte entries become NamedPacket objects. The page byte
 * has two readers: getPageIndex goes through clearHighBit and isLastPage through isHighBitSet.
 * hasMorePages weighs that index against the total.
 */
package com.branotro.ilightsinv2.packet

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.g.message.NamedPacket
import com.branotro.ilightsinv2.util.ByteBuffers
import com.branotro.ilightsinv2.util.ByteUtils

class DeviceListPacket(packetData: ByteArray) : GatewayParamsPacket(packetData) {
    private var status: Byte = 0
    lateinit var deviceCount: ByteArray
    private var pageIndex: Byte = 0
    private var itemCount: Byte = 0
    var devices: ArrayList<NamedPacket> = arrayListOf()

    init {
        initValues(packetData, initBaseValues(packetData))
    }

    fun parse(): Byte {
        return status
    }

    fun getPageIndex(): Byte = ByteUtils.clearHighBit(pageIndex)

    fun getItemsCount(): Byte = itemCount

    fun isLastPage(): Boolean = ByteUtils.isHighBitSet(pageIndex)

    override fun getCommandDeviceAddress(): ByteArray = ByteBuffers.twoBytes

    // Devices are sent in pages of 70; compares the page index with the page count
    fun hasMorePages(): Boolean {
        // A total of 141 gives 141 / 70 = 2, plus 1 for the remainder, so 3 pages, and index 2
        // still reports more. A total of 140 gives exactly 2 pages.
        return getPageIndex() < ByteUtils.bytesToShort(deviceCount) / 70 + if (ByteUtils.bytesToShort(
                (deviceCount)
            ) % 70 == 0
        ) 0 else 1
    }

    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)

        // The header needs five content bytes. Shorter data keeps status, pageIndex and itemCount
        // at 0 and sets a zero count, so hasMorePages returns false instead of touching an unset
        // lateinit.
        if (contentData.size <= 4) {
            log("数据报错误  ContentData为 " + ByteUtils.bytesToSpacedHex(contentData))
            deviceCount = byteArrayOf(0, 0)
            devices = arrayListOf()
            return
        }

        var startIndex = 0
        fun getIndex(length: Int) = (startIndex until startIndex + length).also { startIndex += length }

        status = contentData[getIndex(1).start]
        deviceCount = contentData.slice(getIndex(2)).toByteArray()
        pageIndex = contentData[getIndex(1).start]
        itemCount = contentData[getIndex(1).start]

        devices = arrayListOf()
        // Each device entry is 3 bytes: 2-byte address followed by 1 byte
        devices.addAll((0 until minOf(itemCount.toInt(), (contentData.size - 5) / 3)).map {
            startIndex = 5
            NamedPacket(
                contentData.slice((startIndex + (it * 3) until startIndex + (it * 3) + 2)).toByteArray(),
                contentData[startIndex + (it * 3) + 2]
            )
        })
    }


    companion object {
        fun parse(packetData: ByteArray): DeviceListPacket? {
            val packet = DeviceListPacket(packetData)

            //在构造函数中，可以进行异常判断，如果不合适，则返回空
            return if (isValid(packet) and !packet.isBroken) packet else null
        }

        private fun isValid(cfp: DeviceListPacket): Boolean {
            return cfp.packetDataCheck()
        }
    }
}
