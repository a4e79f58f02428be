/*
 * Parses a switch state reply in one of two layouts chosen by content length. initValues reads the
 * address, mode and state. It then fills either the six two-byte fields of the long layout or the
 * group, energy and time fields of the short one. create returns null on content too short for the
 * chosen layout, a failed packetDataCheck or a broken packet.
 */
package com.branotro.ilightsinv2.packet2

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.util.ByteBuffers

class SwitchStatePacket(packetData: ByteArray) : GatewayParamsPacket(packetData) {
    var mode: Byte = 0
        private set
    var state: Byte = 0
        private set
    var deviceAddress: ByteArray = ByteBuffers.twoBytes
        private set
    var groupAddress: ByteArray = ByteBuffers.twoBytes
        private set
    var energyBytes: ByteArray = ByteBuffers.twoBytes
        private set
    var timeBytes: ByteArray = ByteBuffers.twoBytes
        private set
    var scheduleBytes: ByteArray = ByteBuffers.twoBytes
        private set
    var sensorBytes: ByteArray = ByteBuffers.twoBytes
        private set
    var levelBytes: ByteArray = ByteBuffers.twoBytes
        private set
    var brightnessBytes: ByteArray = ByteBuffers.twoBytes
        private set

    /**
     * Follows the property initializers, so the fields not used by the chosen layout keep
     * ByteBuffers.twoBytes.
     */
    init {
        val contentData = initBaseValues(packetData)
        initValues(packetData, contentData)
    }

    override fun getCommandDeviceAddress(): ByteArray = deviceAddress

    protected override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)
        deviceAddress = contentData.copyOfRange(0, 2)
        mode = contentData[2]
        state = contentData[3]
        // Only content of exactly 16 bytes takes this branch. Any other size uses the short
        // layout, which needs at least 10 bytes. With 12 bytes, bytes 10 and 11 are left unread;
        // with 9 bytes the copy throws and create returns null.
        if (contentData.size == 16) {
            scheduleBytes = contentData.copyOfRange(4, 6)
            sensorBytes = contentData.copyOfRange(6, 8)
            levelBytes = contentData.copyOfRange(8, 10)
            brightnessBytes = contentData.copyOfRange(10, 12)
            energyBytes = contentData.copyOfRange(12, 14)
            timeBytes = contentData.copyOfRange(14, 16)
        } else {
            groupAddress = contentData.copyOfRange(4, 6)
            energyBytes = contentData.copyOfRange(6, 8)
            timeBytes = contentData.copyOfRange(8, 10)
        }
    }

    companion object {
        fun create(packetData: ByteArray): SwitchStatePacket? {
            val packet = try {
                SwitchStatePacket(packetData)
            } catch (ex: IndexOutOfBoundsException) {
                return null
            }
            val isValid: Boolean = isValid(packet)
            return if (isValid && !packet.isBroken) {
                packet
            } else null
        }

        private fun isValid(packet: SwitchStatePacket): Boolean {
            return packet.packetDataCheck()
        }
    }
}
