/*
 * Decodes a list of device states from a gateway parameter answer into DeviceEntry records. The
 * content starts with a three-byte header whose second byte is the entry count. initValues then
 * reads fixed 18-byte records, stopping at the smaller of the count and what the content holds.
 * parse returns the packet only when the base checks pass.
 */
package com.branotro.ilightsinv2.packet

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.util.ByteBuffers
import java.util.ArrayList

class DeviceListPacket2(packetData: ByteArray) : GatewayParamsPacket(packetData) {
    private var count: Byte = 0
    private var entries = ArrayList<DeviceEntry>()

    init {
        initValues(packetData, initBaseValues(packetData))
    }

    override fun getCommandDeviceAddress(): ByteArray = ByteBuffers.twoBytes

    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)
        val packetId = contentData[0]
        count = contentData[1]
        val currentIndex = contentData[2]
        // each entry takes 18 bytes, starting at offset 3
        val availableEntries = (contentData.size - 3) / 18
        // A new list each call: BasePacket's parse runs this before the field initialiser above.
        entries = ArrayList()
        // Example: 60 content bytes hold (60-3)/18 = 3 records, so with a count of 5 only 3 are
        // read. A count byte above 127 turns negative through toInt and reads none.
        for (index in 0 until minOf(count.toInt(), availableEntries)) {
            val deviceEntry = DeviceEntry()
            // Offsets within a record, which starts at index*18+3: 0 channel, 1 brightness, 2–3
            // address, 4 mode, 5–6 temperature, 7 level, 8 flags, 9–10 hue, 11 speed, 12–13
            // saturation, 14 status, 15–16 color, 17 timeout. Record 2 therefore spans bytes 39 to
            // 56.
            deviceEntry.channel = contentData[index * 18 + 3]
            deviceEntry.brightness = contentData[index * 18 + 4]
            deviceEntry.address = contentData.copyOfRange(index * 18 + 5, index * 18 + 7)
            deviceEntry.mode = contentData[index * 18 + 7]
            deviceEntry.temperature = contentData.copyOfRange(index * 18 + 8, index * 18 + 10)
            deviceEntry.level = contentData[index * 18 + 10]
            deviceEntry.flags = contentData[index * 18 + 11]
            deviceEntry.hue = contentData.copyOfRange(index * 18 + 12, index * 18 + 14)
            deviceEntry.speed = contentData[index * 18 + 14]
            deviceEntry.saturation = contentData.copyOfRange(index * 18 + 15, index * 18 + 17)
            deviceEntry.status = contentData[index * 18 + 17]
            deviceEntry.color = contentData.copyOfRange(index * 18 + 18, index * 18 + 20)
            deviceEntry.timeout = contentData[index * 18 + 20]
            entries.add(deviceEntry)
        }
    }

    /**
     * One decoded record. address stays null and the two-byte fields keep their
     * ByteBuffers.twoBytes defaults until initValues assigns copies from the content.
     */
    class DeviceEntry {
        var address: ByteArray? = null
        var channel: Byte = 0
        var brightness: Byte = 0
        var temperature: ByteArray
        var level: Byte = 0
        var mode: Byte = 0
        var flags: Byte = 0
        var hue: ByteArray
        var speed: Byte = 0
        var saturation: ByteArray
        var status: Byte = 0
        var color: ByteArray
        var timeout: Byte = 0

        init {
            temperature = ByteBuffers.twoBytes
            hue = ByteBuffers.twoBytes
            saturation = ByteBuffers.twoBytes
            color = ByteBuffers.twoBytes
        }
    }

    companion object {
        fun parse(packetData: ByteArray): DeviceListPacket2? {
            val packet = DeviceListPacket2(packetData)
            return if (packet.packetDataCheck() and !packet.isBroken)
                packet
            else null
        }
    }
}
