/*
 * Parses a sensor report into a device address, an endpoint and four attribute/value readings,
 * taken from fixed offsets of the content section during construction. parse returns null for
 * broken packets or a failed packetDataCheck, and getCommandDeviceAddress returns the parsed
 * address.
 */
package com.branotro.ilightsinv2.packet2

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.util.ByteBuffers

class SensorDataPacket(packetData: ByteArray) : GatewayParamsPacket(packetData) {
    /**
     * These initial values are declared before the init block, so initValues replaces them rather
     * than being reset by them.
     */
    var deviceAddress: ByteArray = ByteBuffers.twoBytes
    var endPoint: Byte=0x00
    var attribute1: ByteArray  =ByteBuffers.twoBytes
    var value1: Byte=0
    var attribute2: ByteArray  =ByteBuffers.twoBytes
    var value2: Byte=0
    var attribute3: ByteArray  =ByteBuffers.twoBytes
    var value3: Byte=0
    var attribute4: ByteArray  =ByteBuffers.twoBytes
    var value4: Byte=0

    companion object {
        fun parse(packetData: ByteArray): SensorDataPacket? {
            val packet = SensorDataPacket(packetData)
            return if (packet.isBroken || !isValid(packet)) {
                null
            } else {
                packet
            }
        }

        private fun isValid(packet: SensorDataPacket): Boolean {
            return packet.packetDataCheck()
        }
    }


    init {
        val contentData = initBaseValues(packetData)
        initValues(packetData, contentData)
    }

    override fun getCommandDeviceAddress(): ByteArray {
        return deviceAddress
    }

    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)
        deviceAddress = contentData.copyOfRange(0, 2)
        endPoint = contentData[2]
        // The readings repeat every three bytes from offset 3: reading n has its attribute at 3n
        // and 3n+1 and its value at 3n+2. Reading 4 therefore uses bytes 12, 13 and 14, and the
        // content must hold 15 bytes.
        attribute1  = contentData.copyOfRange(3, 5)
        value1=contentData[5]
        attribute2  = contentData.copyOfRange(6, 8)
        value2=contentData[8]
        attribute3  = contentData.copyOfRange(9, 11)
        value3=contentData[11]
        attribute4  = contentData.copyOfRange(12, 14)
        value4=contentData[14]
    }
}
