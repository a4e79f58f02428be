/*
 * Pairs an EndpointPacket with the integer index it belongs to.
 */
package com.branotro.ilightsinv2.message

import com.branotro.ilightsinv2.packet2.EndpointPacket

class IndexedConfigMessage(val index: Int, packet: EndpointPacket) {
    val packet = packet
}
