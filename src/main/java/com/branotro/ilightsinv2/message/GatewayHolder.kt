/*
 * Wraps one gateway configuration so it can be passed around.
 */
package com.branotro.ilightsinv2.message

import com.branotro.ilightsinv2.device.GatewayConfig

/**
 * The gateway reference is read-only and cannot be reassigned after construction.
 */
class GatewayHolder(val gateway: GatewayConfig)
