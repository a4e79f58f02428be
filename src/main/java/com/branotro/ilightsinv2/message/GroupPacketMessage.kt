package com.branotro.ilightsinv2.message

import com.branotro.ilightsinv2.packet.StatusPacket

/**
 * Holds a StatusPacket as a read-only property.
 */
class GroupPacketMessage(val packet: StatusPacket) {

}
