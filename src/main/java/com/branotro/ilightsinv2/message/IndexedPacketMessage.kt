/*
 * Pairs a NetworkPacket with an integer index; both are read-only properties.
 */
package com.branotro.ilightsinv2.message

import com.branotro.ilightsinv2.packet.NetworkPacket

class IndexedPacketMessage(val index: Int, val packet: NetworkPacket)
