/*
 * Parses a device control reply into single-byte fields and two byte ranges, then accepts it only
 * in one mode. The init block runs initBaseValues and then initValues. The companion's create
 * catches an IndexOutOfBoundsException from short content, then requires packetDataCheck to pass,
 * the packet not to be broken and mode to be 0xFF before it returns the packet.
 */
package com.branotro.ilightsinv2.packet2

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.util.ByteBuffers

class DeviceControlPacket(packetData: ByteArray) : GatewayParamsPacket(packetData) {
    var mode: Byte = 0
        private set
    var state: Byte = 0
        private set
    var level: Byte = 0
        private set
    var flag: Byte = 0
        private set
    var voltage: Byte = 0
        private set
    var current: Byte = 0
        private set
    var power: Byte = 0
        private set
    var ratio: Byte = 0
        private set
    var count: Byte = 0
        private set
    var deviceAddress: ByteArray = ByteBuffers.twoBytes
        private set
    var scheduleBytes = ByteBuffers.twoBytes
        private set

    override fun getCommandDeviceAddress(): ByteArray = deviceAddress

    /**
     * Placed after the property initializers so their defaults are set first and the parsed values
     * overwrite them, not the reverse.
     */
    init {
        val contentData = initBaseValues(packetData)
        initValues(packetData, contentData)
    }

    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)
        deviceAddress = contentData.copyOfRange(0, 2)
        mode = contentData[2]
        state = contentData[3]
        level = contentData[4]
        flag = contentData[5]
        voltage = contentData[6]
        current = contentData[7]
        power = contentData[8]
        ratio = contentData[9]
        count = contentData[10]
        // Bytes 11 and 12 are skipped, and this range needs at least 15 content bytes; fewer throw
        // during construction.
        scheduleBytes = contentData.copyOfRange(13, 15)
    }

    companion object Factory {
        fun create(packetData: ByteArray): DeviceControlPacket? {
            val packet = try {
                DeviceControlPacket(packetData)
            } catch (ex: IndexOutOfBoundsException) {
                return null
            }
            val isValid: Boolean = isValid(packet)
            return if (isValid && !packet.isBroken) {
                // Any mode other than 0xFF yields null, even for a packet that passes both checks.
                if (packet.mode == 0xFF.toByte()) packet else null
            } else null
        }

        fun isValid(packet: DeviceControlPacket): Boolean {
            return packet.packetDataCheck()
        }
    }
}
