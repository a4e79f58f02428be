/*
 * Pairs a SwitchStatePacket with an integer index; both are read-only properties.
 */
package com.branotro.ilightsinv2.message

import com.branotro.ilightsinv2.packet2.SwitchStatePacket

class IndexedSceneMessage(val index: Int, packet: SwitchStatePacket) {
    val packet = packet
}
