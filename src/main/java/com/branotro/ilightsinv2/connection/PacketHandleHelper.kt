package com.branotro.ilightsinv2.connection

import com.branotro.ilightsinv2.application.MyApplication
import com.branotro.ilightsinv2.command2.LoginRequest
import com.branotro.ilightsinv2.device.GatewayConfig
import com.branotro.ilightsinv2.message.ControlMessage
import com.branotro.ilightsinv2.message.GatewayMacHolder
import com.branotro.ilightsinv2.message.GatewayMessage
import com.branotro.ilightsinv2.message.GroupPacketMessage
import com.branotro.ilightsinv2.message.TimerMessage
import com.branotro.ilightsinv2.packet.AckPacket
import com.branotro.ilightsinv2.packet.GatewayInfoPacket
import com.branotro.ilightsinv2.packet.ReservedPacket
import com.branotro.ilightsinv2.packet.StatusPacket
import com.branotro.ilightsinv2.protocol.BasePacket
import com.branotro.ilightsinv2.protocol.IpPacketData
import com.branotro.ilightsinv2.util.ByteUtils
import org.greenrobot.eventbus.EventBus

/**
 * Receive side of the gateway protocol. A reply names its gateway by MAC (bytes 2..7), echoes the
 * code of the request it answers in byte 8 and that request's sequence in byte 11. It is parsed by
 * the packet class for that code, clears the pending request, is written to the database and is
 * handed to the screens as an event.
 */
object PacketHandleHelper {
    private const val CODE_DISCOVERY: Byte = 0x78
    private const val CODE_LOGIN: Byte = 0x50
    private const val HEADER_AND_SUM = 13
    // A login reply that carries the gateway time (ReservedPacket, 6 bytes) is an acceptance; a
    // single status byte (0xFE wrong password, 0xFF unknown account) is a refusal.
    private const val LOGIN_TIME_SIZE = 6

    fun getApplication2(): MyApplication = MyApplication.getInstance()

    fun handleReceivedPacket(packetData: ByteArray, ipPacketData: IpPacketData) {
        if (packetData.size < HEADER_AND_SUM) return
        val connection = GatewayManager.getInstance().getGateway(packetData.copyOfRange(2, 8))
        when (packetData[8]) {
            CODE_DISCOVERY -> GatewayInfoPacket.parse(packetData)?.let { onGatewayInfo(it, ipPacketData.ip) }
            CODE_LOGIN -> onLogin(packetData, connection)
            else -> AckPacket.parse(packetData)?.let { connection?.removePending(it) }
        }
    }

    /**
     * A gateway answered the discovery broadcast: it is stored (or its row refreshed) under its MAC,
     * with the address it answered from and the current Wi-Fi, so a login from here is local.
     */
    private fun onGatewayInfo(packet: GatewayInfoPacket, ip: String) {
        val application = getApplication2()
        val gateway = GatewayConfig()
        gateway.ipAddress = ip
        gateway.macAddress = packet.gatewayMacAddress
        gateway.localPort = ByteUtils.bytesToShort(packet.magicNumber)
        gateway.gatewayType = packet.hardwareVersion
        gateway.isCanSearch = packet.flags
        gateway.gatewayName = packet.gatewayName
        gateway.stm32Version = packet.stm32Version
        gateway.cc2538Version = packet.cc2538Version
        gateway.bluetoothVersion = packet.bluetoothVersion
        gateway.wirelessVersion = packet.wirelessVersion
        gateway.port = ByteUtils.bytesToShort(packet.port)
        gateway.domainAndIPList = packet.devices
        gateway.ipNums = packet.devices.size.toByte()
        gateway.ssid = application.readWifiSsid() ?: application.wifiSsid
        application.databaseHelper.syncGatewayFull(gateway)
        val stored = application.databaseHelper.findGatewayByMac(gateway.macAddress) ?: gateway
        EventBus.getDefault().post(GatewayMacHolder(ByteUtils.bytesToSpacedHex(gateway.macAddress)))
        EventBus.getDefault().post(GatewayMessage(stored, ip))
    }

    private fun onLogin(packetData: ByteArray, connection: GatewayConnection?) {
        if (packetData.size - HEADER_AND_SUM >= LOGIN_TIME_SIZE) {
            val packet = ReservedPacket.parse(packetData) ?: return
            connection?.removePending(packet)
            EventBus.getDefault().post(TimerMessage(packet))
        } else {
            val packet = StatusPacket.parse(packetData) ?: return
            connection?.removePending(packet)
            EventBus.getDefault().post(ControlMessage(packet))
        }
    }

    /**
     * A request the connection stopped resending because a newer one replaced it.
     */
    fun onDropped(connection: GatewayConnection, packet: BasePacket) {
        connection.removePending(packet)
    }

    /**
     * A request that got no reply after its last try: the time-out event carries the request.
     */
    fun onRetryExhausted(connection: GatewayConnection, packet: BasePacket) {
        when (packet) {
            is LoginRequest -> EventBus.getDefault().post(GroupPacketMessage(packet))
        }
    }
}
