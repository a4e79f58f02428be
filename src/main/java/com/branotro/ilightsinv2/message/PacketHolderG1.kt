package com.branotro.ilightsinv2.message

import com.branotro.ilightsinv2.packet2.FirmwareInfoPacket

/**
 * Carries a single FirmwareInfoPacket.
 */
class PacketHolderG1(val packet: FirmwareInfoPacket)
