package com.branotro.ilightsinv2.message

import com.branotro.ilightsinv2.packet.ParamPacket2

/**
 * Carries a single ParamPacket2: the gateway's request for the next STM32 firmware block.
 */
class OTASTM32FirmwareDataEvent(val packet: ParamPacket2)
