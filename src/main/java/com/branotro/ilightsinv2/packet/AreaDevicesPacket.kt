/*
 * Decodes an area's membership list. A fixed 29-byte header holds the id, a 24-byte name, a
 * two-byte maximum, a flags byte and a device count. Three-byte device records follow, each turned
 * into a NamedPacket. isFull, flagValue and isFlagSet derive answers from the parsed header.
 */
package com.branotro.ilightsinv2.packet

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.g.message.NamedPacket
import com.branotro.ilightsinv2.util.ByteUtils
import com.branotro.ilightsinv2.util.ByteBuffers
import java.util.ArrayList

class AreaDevicesPacket(packetData: ByteArray) : GatewayParamsPacket(packetData) {
    var areaId: Byte = 0
        private set
    lateinit var areaName: ByteArray
    lateinit var areaMaxDeviceOrGroup: ByteArray
    private var flags: Byte = 0
    private var deviceCount: Byte = 0
    var devices = ArrayList<NamedPacket>()
        private set

    init {
        initValues(packetData, initBaseValues(packetData))
    }

    val flagValue: Byte
        get() = ByteUtils.clearHighBit(flags)

    override fun getCommandDeviceAddress(): ByteArray = ByteBuffers.twoBytes

    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)
        areaId = contentData[0]
        areaName = contentData.copyOfRange(1, 25)
        areaMaxDeviceOrGroup = contentData.copyOfRange(25, 27)
        flags = contentData[27]
        deviceCount = contentData[28]
        // Replaced rather than cleared, so a repeated initValues call does not append to earlier
        // devices.
        devices = ArrayList()
        // each device takes 3 bytes (2 address bytes and an end point), starting at offset 29
        val availableDevices = (contentData.size - 29) / 3
        // Only as many records as both the count byte and the content length allow are read. For
        // example, 38 content bytes give (38-29)/3 = 3 slots, so a count of 5 yields 3 devices. A
        // count byte above 127 turns negative through toInt and yields none.
        val parsedDevices = (0 until minOf(deviceCount.toInt(), availableDevices)).map { devicesIndex ->
            val deviceAddress = contentData.copyOfRange(29 + 3 * devicesIndex, 31 + 3 * devicesIndex)
            val deviceEndPoint = contentData[31 + 3 * devicesIndex]
            NamedPacket(deviceAddress, deviceEndPoint)
        }
        for (device in parsedDevices) {
            devices.add(device)
        }
    }

    // entries are counted in pages of 70; true once the page index reaches the page count
    fun isFull(): Boolean {
        // Worked example: a maximum of 140 gives 140/70 + 0 = 2 pages, and 150 gives 2 + 1 = 3, so
        // the xor adds one page only when there is a remainder.
        val max = ByteUtils.bytesToShort(areaMaxDeviceOrGroup)
        val isMaxMod70 = if (max % 70 == 0) 1 else 0
        val groupCount = flagValue
        return groupCount >= ByteUtils.bytesToShort(areaMaxDeviceOrGroup) / 70 + (isMaxMod70 xor 1)
    }

    val isFlagSet: Boolean
        get() = ByteUtils.isHighBitSet(flags)

    companion object {
        fun parse(packetData: ByteArray): AreaDevicesPacket? {
            val packet = AreaDevicesPacket(packetData)
            return if (packet.packetDataCheck() and !packet.isBroken)
                packet
            else null
        }
    }
}
