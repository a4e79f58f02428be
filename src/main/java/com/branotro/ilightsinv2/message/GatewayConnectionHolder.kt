/*
 * Bundles a gateway connection with its MAC bytes at construction.
 */
package com.branotro.ilightsinv2.message

import com.branotro.ilightsinv2.connection.GatewayConnection

/**
 * Neither parameter is declared val, so no property exposes them afterward.
 */
class GatewayConnectionHolder(
    gatewayConnectionItem: GatewayConnection,
    gatewayMacAddress: ByteArray
)
