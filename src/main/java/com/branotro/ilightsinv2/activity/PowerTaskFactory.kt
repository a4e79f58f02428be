/*
 * For local connections builds a QueryGroupPacket from its factory and sets the shared issend
 * flag; remote connections get null. The flag tells the caller that at least one local connection
 * was given a packet.
 */
package com.branotro.ilightsinv2.activity

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.device.GatewayConfig
import com.branotro.ilightsinv2.protocol.BasePacket
import com.branotro.ilightsinv2.command2.QueryGroupPacket
import kotlin.jvm.internal.Ref

internal class PowerTaskFactory(private val issend: Ref.BooleanRef) :
    ((GatewayConfig, GatewayConnection) -> BasePacket?) {
    override fun invoke(
        gateway: GatewayConfig,
        gatewayConnection: GatewayConnection
    ): BasePacket? {
        val packet: QueryGroupPacket?
        if (gatewayConnection.isRemote) packet = null
        else {
            if (!issend.element) {
                issend.element = true
            }
            packet = QueryGroupPacket.FACTORY.create(gatewayConnection)
        }
        return packet
    }
}
