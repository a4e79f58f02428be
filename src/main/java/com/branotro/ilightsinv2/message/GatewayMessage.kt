/*
 * Carries a GatewayConfig, exposed to receivers as a read-only property.
 */
package com.branotro.ilightsinv2.message

import com.branotro.ilightsinv2.device.GatewayConfig

class GatewayMessage(val gateway: GatewayConfig, ipAddress: String)
