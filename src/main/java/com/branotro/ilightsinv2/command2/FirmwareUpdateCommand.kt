/*
 * Builds the firmware-update command for a gateway connection, in the same frame as the other
 * command builders. The frame is the byte 1, the account name and password, the byte -46, the
 * bytes of a ByteCursor fed the update fields, one sequence byte, then those fields again raw.
 */
package com.branotro.ilightsinv2.command2

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.protocol.PacketBuilder

class FirmwareUpdateCommand(packetData: ByteArray) :
    ActionPacket(packetData) {

    companion object Factory {

        /**
         * The five arrays are copied at whatever length they arrive with, and nothing here checks
         * their sizes.
         */
        fun create(
            connectionItem: GatewayConnection,
            flag: Boolean,
            newVersion: ByteArray,
            checkSum: ByteArray,
            updateFileSize: ByteArray,
            factoryID: ByteArray,
            firmwareID: ByteArray
        ): FirmwareUpdateCommand {
            val packetData = PacketBuilder().run {
                addByte(1)
                addBytes(connectionItem.accountName)
                addBytes(connectionItem.accountPassword)
                addByte(-46)
                addBytes(run {
                    ByteCursor().run {
                        // The Boolean becomes a single byte, 1 for true and 0 for false, converted
                        // the same way in both places so the cursor input and the raw copy match.
                        advanceOne((if (flag) 1 else 0).toByte())
                        advanceBy(newVersion)
                        advanceBy(checkSum)
                        advanceBy(updateFileSize)
                        advanceBy(factoryID)
                        advanceBy(firmwareID)
                        toBytes()
                    }
                })
                addByte(connectionItem.nextSequence())
                addByte((if (flag) 1 else 0).toByte())
                addBytes(newVersion)
                addBytes(checkSum)
                addBytes(updateFileSize)
                addBytes(factoryID)
                addBytes(firmwareID)
                finish()
            }
            return FirmwareUpdateCommand(packetData)
        }
    }

    init {
        initValues(packetData, initBaseValues(packetData))
    }
}
