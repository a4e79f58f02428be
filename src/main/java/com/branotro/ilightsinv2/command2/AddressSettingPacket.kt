/*
 * Builds a command 0x2C packet that carries one address byte. It uses leading byte 0x01 with the
 * connection's account name and password, the cursor output of the address, a connection sequence
 * byte, and the address again.
 */
package com.branotro.ilightsinv2.command2

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.protocol.PacketBuilder

class AddressSettingPacket internal constructor(packetData: ByteArray) :
    ActionPacket(
        packetData
    ) {
    init {
        initValues(packetData, initBaseValues(packetData))
    }

    /**
     * The companion object is named FACTORY, so callers may write AddressSettingPacket.create or
     * AddressSettingPacket.FACTORY.create.
     */
    companion object FACTORY {
        fun create(
            connectionItem: GatewayConnection,
            address: Byte
        ): AddressSettingPacket {
            val builder = PacketBuilder()
            builder.addByte(0x01)
            builder.addBytes(connectionItem.accountName)
            builder.addBytes(connectionItem.accountPassword)

            builder.addByte(0x2C)
            val cursor = ByteCursor()
            cursor.advanceOne(address)
            val stateBytes = cursor.toBytes()
            builder.addBytes(stateBytes)

            // Each call advances the connection's sequence once, so building a packet that is
            // never sent still uses up a value.
            val sequence = connectionItem.nextSequence()
            builder.addByte(sequence)
            builder.addByte(address)

            val packetBytes = builder.finish()
            return AddressSettingPacket(packetBytes)
        }
    }
}
