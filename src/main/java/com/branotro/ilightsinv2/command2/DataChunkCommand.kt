/*
 * Builds the outgoing data-chunk packet for a gateway connection and wraps it so the ActionPacket
 * base can read it back. create writes the byte 1, the account name and password, and the byte
 * -48. Next come the bytes a ByteCursor returns after taking in the chunk fields, then one
 * sequence byte from the connection, then the same chunk fields again in the same order.
 */
package com.branotro.ilightsinv2.command2

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.protocol.PacketBuilder

class DataChunkCommand(packetData: ByteArray) :
    ActionPacket(packetData) {

    companion object Factory {

        fun create(
            connectionItem: GatewayConnection,
            flags: Byte,
            packetCount: ByteArray,
            packetNum: ByteArray,
            length: Byte,
            packetContent: ByteArray
        ): DataChunkCommand {

            val packetData = PacketBuilder().run {
                addByte(1)
                addBytes(connectionItem.accountName)
                addBytes(connectionItem.accountPassword)
                addByte(-48)
                addBytes(run {
                    ByteCursor().run {
                        advanceOne(flags)
                        advanceBy(packetCount)
                        advanceBy(packetNum)
                        advanceOne(length)
                        advanceBy(packetContent)
                        toBytes()
                    }
                })
                // nextSequence is called once per built packet, and its byte sits between the
                // cursor bytes and the raw fields.
                addByte(connectionItem.nextSequence())
                addByte(flags)
                addBytes(packetCount)
                addBytes(packetNum)
                addByte(length)
                addBytes(packetContent)
                finish()
            }
            return DataChunkCommand(packetData)
        }
    }

    init {
        initValues(packetData, initBaseValues(packetData))
    }
}
