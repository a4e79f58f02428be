/*
 * Parses a device power reply whose content holds a two-byte address, single-byte status values
 * and several two-byte counters. Construction runs initBaseValues and then initValues. create
 * returns null if that throws IndexOutOfBoundsException, if packetDataCheck fails or if the packet
 * is broken.
 */
package com.branotro.ilightsinv2.packet2

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.util.ByteBuffers

class DevicePowerPacket(packetData: ByteArray) : GatewayParamsPacket(packetData) {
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
    var deviceAddress = ByteBuffers.twoBytes
        private set
    var timerBytes = ByteBuffers.twoBytes
        private set
    var scheduleBytes = ByteBuffers.twoBytes
        private set
    var historyBytes = ByteBuffers.twoBytes
        private set
    var energyBytes = ByteBuffers.twoBytes
        private set
    var costBytes = ByteBuffers.twoBytes
        private set

    override fun getCommandDeviceAddress(): ByteArray = deviceAddress

    /**
     * Runs after all the property initializers above, so the parsed values are the ones left in
     * place.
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
        timerBytes = contentData.copyOfRange(9, 11)
        ratio = contentData[11]
        scheduleBytes = contentData.copyOfRange(12, 14)
        // The ranges overlap. Byte 13 belongs to both scheduleBytes and energyBytes, and byte 14
        // belongs to both historyBytes and energyBytes.
        historyBytes = contentData.copyOfRange(14, 16)
        val energyBytesOld = contentData.copyOfRange(11, 13)
        energyBytes = contentData.copyOfRange(13, 15)
        val costBytesOld = contentData.copyOfRange(15, 17)
        // Content needs at least 19 bytes for this range. With 18 bytes the copy throws and create
        // returns null.
        costBytes = contentData.copyOfRange(17, 19)
        // Bytes 19 and 20 are optional: with 19 or 20 content bytes this copy throws, the
        // exception is caught here and construction goes on.
        try {
            val reserveBytes = contentData.copyOfRange(19, 21)
        } catch (ex: Exception) {
            val reserveBytes = ByteBuffers.twoBytes
        }
    }

    companion object Factory {
        fun create(packetData: ByteArray): DevicePowerPacket? {
            val packet = try {
                DevicePowerPacket(packetData)
            } catch (ex: IndexOutOfBoundsException) {
                return null
            }
            val isValid: Boolean = isValid(packet)
            return if (isValid && !packet.isBroken) {
                packet
            } else null
        }

        fun isValid(packet: DevicePowerPacket): Boolean {
            return packet.packetDataCheck()
        }
    }
}
