/*
 * Wraps a StatePacket in a distinct message type exposed as a read-only property.
 */
package com.branotro.ilightsinv2.message

import com.branotro.ilightsinv2.packet.StatePacket

class MeshAckMessage(packet: StatePacket) {
    val packet = packet
}
