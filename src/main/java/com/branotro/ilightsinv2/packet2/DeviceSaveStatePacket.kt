/*
 * Parses nothing itself: saveState applies toInt() to EndpointPacket's state on every read.
 */
package com.branotro.ilightsinv2.packet2

/**
 * Reply to the save-state query (command.QueryPacket): address, endpoint and state, laid out as in
 * EndpointPacket; the state byte is the save-state flag (1 = saved).
 */
class DeviceSaveStatePacket(packetData: ByteArray) : EndpointPacket(packetData) {
    val saveState: Int
        get() = state.toInt()
}
