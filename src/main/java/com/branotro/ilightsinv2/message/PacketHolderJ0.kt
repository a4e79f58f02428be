package com.branotro.ilightsinv2.message

import com.branotro.ilightsinv2.packets.ColorPacket

/**
 * Carries a single ColorPacket.
 */
class PacketHolderJ0(val packet: ColorPacket)
