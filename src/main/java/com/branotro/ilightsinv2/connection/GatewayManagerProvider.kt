package com.branotro.ilightsinv2.connection

/**
 * Supplies the GatewayManager singleton each time it is invoked.
 */
private object GatewayManagerProvider : () -> GatewayManager {
    override fun invoke() = GatewayManager.getInstance()

}
