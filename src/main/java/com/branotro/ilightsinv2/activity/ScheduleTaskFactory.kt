/*
 * For local connections builds a GatewayLogin packet with the byte argument 1 and sets the shared
 * issend flag; remote connections get null. The flag tells the caller that at least one login was
 * built.
 */
package com.branotro.ilightsinv2.activity

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.device.GatewayConfig
import com.branotro.ilightsinv2.protocol.BasePacket
import com.branotro.ilightsinv2.command2.GatewayLogin
import kotlin.jvm.internal.Ref

internal class ScheduleTaskFactory(private val issend: Ref.BooleanRef) :
    ((GatewayConfig, GatewayConnection) -> BasePacket?) {
    override fun invoke(
        gateway: GatewayConfig,
        gatewayConnection: GatewayConnection
    ): BasePacket? {
        val packet: GatewayLogin?
        if (gatewayConnection.isRemote) packet = null
        else {
            if (!issend.element) {
                issend.element = true
            }
            packet = GatewayLogin.create(gatewayConnection, 1.toByte())
        }
        return packet
    }
}
