/*
 * Builds the device-info request for a gateway connection: the byte 1, account name, account
 * password, the byte -31, the bytes of an empty ByteCursor, then one sequence byte, with no
 * payload fields after it.
 */
package com.branotro.ilightsinv2.command2

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.protocol.PacketBuilder

class DeviceInfoRequest(packetData: ByteArray) :
    ActionPacket(packetData) {

    companion object Factory {

        fun create(
            connectionItem: GatewayConnection
        ): DeviceInfoRequest {

            val packetData = PacketBuilder().run {
                addByte(1)
                addBytes(connectionItem.accountName)
                addBytes(connectionItem.accountPassword)
                addByte(-31)
                // The cursor takes in nothing here, so this adds whatever toBytes gives for an
                // empty cursor.
                addBytes(run {
                    ByteCursor().run {
                        toBytes()
                    }
                })
                addByte(connectionItem.nextSequence())
                finish()
            }
            return DeviceInfoRequest(packetData)
        }
    }

    init {
        initValues(packetData, initBaseValues(packetData))
    }
}
