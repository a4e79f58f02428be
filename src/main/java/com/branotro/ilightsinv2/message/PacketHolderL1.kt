/*
 * Wraps one config packet in a single read-only property.
 */
package com.branotro.ilightsinv2.message

import com.branotro.ilightsinv2.packet.ConfigPacket

/**
 * The packet reference is fixed once the holder is constructed.
 */
class PacketHolderL1(val packet: ConfigPacket)
