/*
 * Collects bytes in order, whether single bytes, arrays or each Packet's bytes. finish appends a
 * one-byte wrapping sum, which is the checksum that BasePacket.packetDataCheck compares against.
 */
package com.branotro.ilightsinv2.protocol

import com.branotro.ilightsinv2.g.message.Packet

class PacketBuilder {
    private val bytes: ArrayList<Byte> = arrayListOf()

    fun addByte(data: Byte): PacketBuilder {
        bytes.add(data)
        return this
    }

    fun toByteArray(): ByteArray {
        return bytes.toByteArray()
    }

    fun addBytes(data: ByteArray): PacketBuilder {
        for (datum in data) {
            bytes.add(datum)
        }
        return this
    }

    fun addPackets(dataArrayList: List<Packet>): PacketBuilder {
        var data: Packet
        var dataBytes: ByteArray
        for (i in dataArrayList.indices) {
            data = dataArrayList[i]
            dataBytes = data.toByteArray()
            addBytes(dataBytes)
        }
        return this
    }

    /**
     * The sum is added to the builder itself, so calling finish twice appends a second sum byte
     * computed over the first.
     */
    fun finish(): ByteArray {
        var sum: Byte = 0
        for (bData in bytes) {
            sum = (sum + bData).toByte()
        }
        bytes.add(sum)
        return toByteArray()
    }
}
