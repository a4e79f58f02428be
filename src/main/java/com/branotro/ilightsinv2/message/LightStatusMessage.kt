/*
 * Wraps a HeaderPacket in a distinct message type exposed as a read-only property.
 */
package com.branotro.ilightsinv2.message

import com.branotro.ilightsinv2.packets.HeaderPacket

class LightStatusMessage(packet: HeaderPacket) {
    val packet = packet
}
