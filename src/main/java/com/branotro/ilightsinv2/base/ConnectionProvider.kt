/*
 * Supplies the gateway manager as a function: each invoke calls GatewayManager.getInstance()
 * again.
 */
package com.branotro.ilightsinv2.base

import com.branotro.ilightsinv2.connection.GatewayManager

internal object ConnectionProvider: () -> GatewayManager {
    override fun invoke(): GatewayManager = GatewayManager.getInstance()
}
