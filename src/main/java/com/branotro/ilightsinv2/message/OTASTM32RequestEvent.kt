package com.branotro.ilightsinv2.message

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket

/**
 * Carries the gateway's reply that starts the STM32 firmware transfer; only its gateway MAC is
 * read.
 */
class OTASTM32RequestEvent(val packet: GatewayParamsPacket)
