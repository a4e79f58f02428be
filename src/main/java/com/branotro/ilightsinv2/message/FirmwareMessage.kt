/*
 * Wraps a ValuePacket in its own message type, exposed as a read-only property.
 */
package com.branotro.ilightsinv2.message

import com.branotro.ilightsinv2.command.ValuePacket

class FirmwareMessage(packet: ValuePacket) {
    val packet = packet
}
