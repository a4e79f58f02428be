/*
 * Builds a MacBind packet with the connection's MAC bytes for local connections, sending to the
 * gateway info's local port with a retry count of 1. Remote connections get null. Building any
 * packet sets the shared issend flag, so the caller can tell that at least one local connection
 * was handled.
 */
package com.branotro.ilightsinv2.activity

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.device.GatewayConfig
import com.branotro.ilightsinv2.protocol.BasePacket
import com.branotro.ilightsinv2.command2.MacBind
import kotlin.jvm.internal.Ref

internal class PacketTaskFactory(private val issend: Ref.BooleanRef) :
    ((GatewayConfig, GatewayConnection) -> BasePacket?) {
    override fun invoke(
        gateway: GatewayConfig,
        gatewayConnection: GatewayConnection
    ): BasePacket? {
        val packet: MacBind?
        if (gatewayConnection.isRemote) packet = null
        else {
            if (!issend.element) {
                issend.element = true
            }
            packet = MacBind.create(gatewayConnection, gatewayConnection.macAddressBytes)
            packet.port = gatewayConnection.gatewayInfo.localPort
            packet.retryCount = 1
        }
        return packet
    }
}
