/*
 * Decodes a configuration reply. After GatewayParamsPacket extracts the content bytes, initValues
 * maps fixed offsets of that content onto public fields, and parse rejects short or failing
 * packets by returning null. The fields are var, so callers can change them after parsing.
 */
package com.branotro.ilightsinv2.packet2

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.util.ByteBuffers

class ConfigPacket(packetData: ByteArray) : GatewayParamsPacket(packetData) {
    /**
     * The ByteBuffers.twoBytes defaults are replaced by fresh copies in initValues.
     */
    var deviceAddress: ByteArray = ByteBuffers.twoBytes
    var color: ByteArray = ByteBuffers.twoBytes
    var brightness: Byte = 0
    var timing: ByteArray = ByteBuffers.twoBytes
    var mode: Byte = 0
    var timer: ByteArray = ByteBuffers.twoBytes
    var power: Byte = 0
    var extra: ByteArray = ByteBuffers.twoBytes
    var flag: Byte = 0
    var header: Byte = 0

    /**
     * Runs after the field initializers above, so the parsed values overwrite the defaults.
     */
    init {
        initValues(packetData, initBaseValues(packetData))
    }

    companion object ConfigPacketFactory {
        fun parse(packetData: ByteArray): ConfigPacket? {
            val parsedPacket = try {
                ConfigPacket(packetData)
            } catch (e: IndexOutOfBoundsException) {
                return null
            }
            // Accepts the packet only when packetDataCheck passes and isBroken is false; `and`
            // evaluates both sides.
            if (parsedPacket.packetDataCheck() and !parsedPacket.isBroken) {
                return parsedPacket
            }
            return null
        }
    }

    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)

        // Init Config Packet Values
        deviceAddress = contentData.copyOfRange(0, 2)
        header = contentData[2]
        color = contentData.copyOfRange(3, 5)
        brightness = contentData[5]
        timing = contentData.copyOfRange(6, 8)
        mode = contentData[8]
        timer = contentData.copyOfRange(9, 11)
        power = contentData[11]
        extra = contentData.copyOfRange(12, 14)
        flag = contentData[14]
    }

    override fun getCommandDeviceAddress(): ByteArray = deviceAddress
}
