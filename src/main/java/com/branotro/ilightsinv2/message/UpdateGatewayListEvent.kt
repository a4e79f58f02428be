package com.branotro.ilightsinv2.message

/**
 * Carries no data, so only its type can tell it apart. The gateway list reloads on it and on its
 * subclasses (a copy's GatewayDataChangedMessage, a forget's GatewayDeletedEvent).
 */
open class UpdateGatewayListEvent
