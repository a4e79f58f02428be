/*
 * Carries a gateway's MAC address held as a string.
 */
package com.branotro.ilightsinv2.message

/**
 * The MAC is kept exactly as given, with no format check.
 */
class GatewayMacHolder(
    val gatewayMac: String
)
