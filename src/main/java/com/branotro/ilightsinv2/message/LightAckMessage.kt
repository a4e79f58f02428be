/*
 * Wraps a ContentPacket in a distinct message type exposed as a read-only property.
 */
package com.branotro.ilightsinv2.message

import com.branotro.ilightsinv2.packets.ContentPacket

class LightAckMessage(packet: ContentPacket) {
    val packet = packet
}
