package com.branotro.ilightsinv2.message

import com.branotro.ilightsinv2.packet2.DeviceVersionResponse

/**
 * Carries a single DeviceVersionResponse.
 */
class PacketHolderF1(val packet: DeviceVersionResponse)
