/*
 * Parses a network reply into PAN id, channel and a four-byte wirelessVersion taken from the
 * content. The constructor runs initValues on the content from initBaseValues, and parse returns
 * null if packetDataCheck fails or isBroken is set.
 */
package com.branotro.ilightsinv2.packet

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.util.ByteBuffers
import java.io.Serializable

class NetworkPacket(packetData: ByteArray): GatewayParamsPacket(packetData), Serializable {
    /*2*/ lateinit var panID: ByteArray
    /*1*/ var channel: Byte = 0
    /*4*/ var wirelessVersion: ByteArray = ByteBuffers.fourBytes

    init {
        initValues(packetData, initBaseValues(packetData))
    }

    override fun getCommandDeviceAddress(): ByteArray {
        return ByteBuffers.twoBytes
    }

    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)
        // Content needs at least 3 bytes; with exactly [p0, p1, c], wirelessVersion becomes the
        // new array [p0, p1, c, 0], so the ByteBuffers.fourBytes default is replaced rather than
        // written into.
        this.panID = contentData.copyOfRange(fromIndex = 0, toIndex = 2)
        this.channel = contentData[2]
        // The gateway's four wireless bytes: PAN id, channel and the electricity-meter state
        // (zero when the reply is shorter).
        this.wirelessVersion = contentData.copyOf(4)
    }

    companion object {
        fun parse(packetData: ByteArray): NetworkPacket? {
            val configPacket = NetworkPacket(packetData)
            if (configPacket.packetDataCheck() and !configPacket.isBroken) {
                return configPacket
            }else {
                return null
            }
        }
    }
}
