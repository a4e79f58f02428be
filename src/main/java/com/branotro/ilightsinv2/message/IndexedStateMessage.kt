/*
 * Pairs a DeviceControlPacket with an integer index; both are read-only properties.
 */
package com.branotro.ilightsinv2.message

import com.branotro.ilightsinv2.packet2.DeviceControlPacket

class IndexedStateMessage(val index: Int, packet: DeviceControlPacket) {
    val packet = packet
}
