/*
 * Decodes a list of device records into FlagPacket objects, which are kept in a private list. A
 * two-byte header and an item-count byte come first, and the records follow from offset 3.
 */
package com.branotro.ilightsinv2.packet

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.g.message.FlagPacket
import com.branotro.ilightsinv2.util.ByteBuffers

class DeviceInfoListPacket(packetData: ByteArray) : GatewayParamsPacket(packetData) {
    private var itemCount: Byte = 0
    private var items = arrayListOf<FlagPacket>()

    init {
        initValues(packetData, initBaseValues(packetData))
    }

    override fun getCommandDeviceAddress(): ByteArray = ByteBuffers.twoBytes

    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)
        var startIndex = 0
        fun getIndex(length: Int) = (startIndex until startIndex + length).also { startIndex += length }

        // Moves the cursor past the two-byte header so itemCount is read at offset 2.
        contentData.slice(getIndex(2)).toByteArray()
        itemCount = contentData[getIndex(1).start]
        items = arrayListOf()
        // Each entry is 31 bytes: 1 flag byte followed by 30 data bytes
        items.addAll((0 until minOf(itemCount.toInt(), (contentData.size - 3) / 31)).map {
            // The cursor is reset for each record, so record 1 reads its flag at 34 and its data
            // at 35 to 64. The cap means 65 content bytes give at most 2 records, even when
            // itemCount says 5. A count byte above 127 is negative after toInt, so it yields no
            // records.
            startIndex = 3 + it * 31
            FlagPacket(
                contentData[getIndex(1).start],
                contentData.slice(getIndex(30)).toByteArray()
            )
        })
    }

    companion object {
        fun parse(packetData: ByteArray): DeviceInfoListPacket? {
            val packet = DeviceInfoListPacket(packetData)

            //在构造函数中，可以进行异常判断，如果不合适，则返回空
            return if (isValid(packet) and !packet.isBroken) packet else null
        }

        private fun isValid(cfp: DeviceInfoListPacket): Boolean {
            return cfp.packetDataCheck()
        }
    }
}
