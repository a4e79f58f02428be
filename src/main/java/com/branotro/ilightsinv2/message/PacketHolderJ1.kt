/*
 * Wraps one addressed packet in a single read-only property.
 */
package com.branotro.ilightsinv2.message

import com.branotro.ilightsinv2.packet.AddressedPacket

/**
 * The packet reference is fixed once the holder is constructed.
 */
class PacketHolderJ1(val packet: AddressedPacket)
