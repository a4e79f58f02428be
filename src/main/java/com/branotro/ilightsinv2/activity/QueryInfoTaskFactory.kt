/*
 * Supplies a device-list query packet for a local gateway connection and null for a remote one, so
 * only local connections are queried.
 */
package com.branotro.ilightsinv2.activity

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.device.GatewayConfig
import com.branotro.ilightsinv2.protocol.BasePacket
import com.branotro.ilightsinv2.command2.QueryDeviceListPacket

internal object QueryInfoTaskFactory :
    ((GatewayConfig, GatewayConnection) -> BasePacket?) {
    override fun invoke(
        gateway: GatewayConfig,
        gatewayConnection: GatewayConnection
    ): BasePacket? =
        if (gatewayConnection.isRemote) null
        else QueryDeviceListPacket.FACTORY.create(gatewayConnection)
}
