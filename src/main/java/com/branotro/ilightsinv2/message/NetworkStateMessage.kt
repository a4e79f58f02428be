/*
 * Wraps a SetPacket in a distinct message type exposed as a read-only property.
 */
package com.branotro.ilightsinv2.message

import com.branotro.ilightsinv2.command.SetPacket

class NetworkStateMessage(packet: SetPacket) {
    val packet = packet
}
