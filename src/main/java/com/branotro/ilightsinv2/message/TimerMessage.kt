/*
 * Wraps a ReservedPacket in a distinct message type exposed as a read-only property.
 */
package com.branotro.ilightsinv2.message

import com.branotro.ilightsinv2.packet.ReservedPacket

class TimerMessage(packet: ReservedPacket) {
    val packet = packet
}
