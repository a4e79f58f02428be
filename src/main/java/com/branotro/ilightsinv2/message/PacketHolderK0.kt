package com.branotro.ilightsinv2.message

import com.branotro.ilightsinv2.packets.ChannelPacket

/**
 * Carries a single ChannelPacket.
 */
class PacketHolderK0(val packet: ChannelPacket)
