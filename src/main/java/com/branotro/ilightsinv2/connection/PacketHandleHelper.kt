package com.branotro.ilightsinv2.connection

import com.branotro.ilightsinv2.application.MyApplication
import com.branotro.ilightsinv2.command2.LoginRequest
import com.branotro.ilightsinv2.command2.SceneBindPacket
import com.branotro.ilightsinv2.command2.SetAccountPacket
import com.branotro.ilightsinv2.command2.SetDeviceOrGroupDataPacket
import com.branotro.ilightsinv2.command2.SetGroupPacket
import com.branotro.ilightsinv2.command2.SetScenePacket
import com.branotro.ilightsinv2.command2.TimerSet
import com.branotro.ilightsinv2.command2.PasswordChangePacket
import com.branotro.ilightsinv2.command2.AreaConfigPacket as SetAreaPacket
import com.branotro.ilightsinv2.device.AreaInfo
import com.branotro.ilightsinv2.device.Device
import com.branotro.ilightsinv2.device.GatewayConfig
import com.branotro.ilightsinv2.message.BackupAreaDeviceIsOKEvent
import com.branotro.ilightsinv2.message.BackupBindSettingIsOKEvent
import com.branotro.ilightsinv2.message.BackupDeviceIsOKEvent
import com.branotro.ilightsinv2.message.BackupFailedEvent
import com.branotro.ilightsinv2.message.BackupGroupIsOKEvent
import com.branotro.ilightsinv2.message.BackupSceneDeviceIsOKEvent
import com.branotro.ilightsinv2.message.BackupSubAccountIsOKEvent
import com.branotro.ilightsinv2.message.BackupTimerDeviceIsOKEvent
import com.branotro.ilightsinv2.message.ControlMessage
import com.branotro.ilightsinv2.message.FlagMessage
import com.branotro.ilightsinv2.message.GatewayMacHolder
import com.branotro.ilightsinv2.message.GatewayMessage
import com.branotro.ilightsinv2.message.GroupPacketMessage
import com.branotro.ilightsinv2.message.IndexedPacketMessage
import com.branotro.ilightsinv2.message.PositionSpecB
import com.branotro.ilightsinv2.message.TimerMessage
import com.branotro.ilightsinv2.packet.AckPacket
import com.branotro.ilightsinv2.packet.AreaDevicesPacket
import com.branotro.ilightsinv2.packet.BytePacket
import com.branotro.ilightsinv2.packet.ConfigPacket
import com.branotro.ilightsinv2.packet.DeviceInfoPacket3
import com.branotro.ilightsinv2.packet.GatewayInfoPacket
import com.branotro.ilightsinv2.packet.GroupDevicePacket
import com.branotro.ilightsinv2.packet.NetworkPacket
import com.branotro.ilightsinv2.packet.ReservedPacket
import com.branotro.ilightsinv2.packet.SceneListPacket
import com.branotro.ilightsinv2.packet.StatusPacket
import com.branotro.ilightsinv2.packet.StatusPacket2
import com.branotro.ilightsinv2.protocol.BasePacket
import com.branotro.ilightsinv2.protocol.IpPacketData
import com.branotro.ilightsinv2.util.ByteBuffers
import com.branotro.ilightsinv2.util.ByteUtils
import com.branotro.ilightsinv2.message.DeviceAddressFlagMessage
import com.branotro.ilightsinv2.message.PacketNumMessage
import com.branotro.ilightsinv2.message.ScenePacketMessage
import com.branotro.ilightsinv2.message.SpareMessage
import com.branotro.ilightsinv2.packet.BytePairPacket
import com.branotro.ilightsinv2.packet2.ClusterCommandPacket
import org.greenrobot.eventbus.EventBus
import java.util.Arrays

/**
 * Receive side of the gateway protocol. A reply names its gateway by MAC (bytes 2..7), echoes the
 * code of the request it answers in byte 8 and that request's sequence in byte 11. It is parsed by
 * the packet class for that code, clears the pending request, is written to the database and is
 * handed to the screens as an event.
 */
object PacketHandleHelper {
    private const val CODE_DISCOVERY: Byte = 0x78
    private const val CODE_LOGIN: Byte = 0x50
    // Sync queries (J60) and the layouts their replies carry.
    private const val CODE_DEVICE_LIST: Byte = 0x1D      // DeviceInfoPacket3, one device or group record per frame
    private const val CODE_GROUP_LIST: Byte = 0x17       // GroupDevicePacket, one page of a group's members per frame
    private const val CODE_VERSION: Byte = 0x22          // ConfigPacket
    private const val CODE_STATUS: Byte = 0x13           // StatusPacket2
    // The account query (0x31) is answered with several record kinds; each frame names its layout
    // by the code of the command that writes that record (byte 11 still echoes the query's sequence).
    private const val CODE_ACCOUNTS: Byte = 0x30         // SetAccountPacket's records: SceneListPacket (account list)
    private const val CODE_AREA: Byte = 0x1F             // AreaConfigPacket's records: AreaDevicesPacket
    private const val CODE_PASSWORD: Byte = 0x32         // PasswordChangePacket (J53)
    private const val CODE_SET_CHANNEL: Byte = 0x92.toByte() // SetChannelPacket: NetworkPacket (PAN id 2, channel)
    private const val CODE_DELETE_AREA: Byte = 0x21      // ModeSettingPacket (delete area): BytePacket (area number)
    private const val PASSWORD_OFFSET = 46         // request: header 45 bytes, account number, new password
    private const val GROUP_END_POINT: Byte = 0xFF.toByte()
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
            else -> if (connection != null) onReply(packetData, connection)
        }
    }

    /**
     * A reply to a request of a logged-in connection: it clears the pending request, then its
     * content is written to the tables. A frame whose content its parser can't read is an ack only.
     */
    private fun onReply(packetData: ByteArray, connection: GatewayConnection) {
        val ack = AckPacket.parse(packetData) ?: return
        val request = connection.removePending(ack)
        if (request != null && onBackupReply(packetData, request, connection)) return
        try {
            when (packetData[8]) {
                CODE_DEVICE_LIST -> DeviceInfoPacket3.parse(packetData)?.let { onDeviceRecord(it, connection) }
                CODE_GROUP_LIST -> GroupDevicePacket.parse(packetData)?.let { onGroupMembers(it, connection) }
                CODE_VERSION -> ConfigPacket.parse(packetData)?.let { onVersion(it, connection) }
                CODE_STATUS -> StatusPacket2.parse(packetData)?.let { onGatewayStatus(it, connection) }
                CODE_ACCOUNTS -> SceneListPacket.parse(packetData)?.let { onAccounts(it, connection) }
                CODE_AREA -> AreaDevicesPacket.parse(packetData)?.let { onArea(it, connection); if (request is SetAreaPacket) onAreaSet() }
                CODE_PASSWORD -> if (request is PasswordChangePacket) onPasswordChanged(request, connection)
                CODE_SET_CHANNEL -> NetworkPacket.parse(packetData)?.let { onNetwork(it, connection) }
                CODE_DELETE_AREA -> BytePacket.parse(packetData)?.let { onAreaDeleted(it, connection) }
                CODE_SET_RECORD -> onRecordSet(packetData, request, connection)
                CODE_SET_GROUP -> onGroupSet(packetData, request, connection)
                CODE_DELETE -> com.branotro.ilightsinv2.packet.NumberPacket.parse(packetData)?.let { onRecordDeleted(it, connection) }
                CODE_GROUP_MEMBERS_CLEARED -> BytePairPacket.parse(packetData)?.let { EventBus.getDefault().post(ScenePacketMessage(it)) }
                CODE_ZCL -> if (packetData[0] == DEVICE_REPLY) ClusterCommandPacket.parse(packetData)?.let { onGroupsClusterReply(it, connection) }
            }
        } catch (e: Exception) {
            // Short content (an ack of a set command with the same code) carries no record.
        }
    }

    /**
     * A device or group record (groups have end point 0xFF), stored or refreshed in DeviceInfoTable:
     * groups are matched by address, devices by MAC (DatabaseHelper.findDevice).
     */
    private fun onDeviceRecord(packet: DeviceInfoPacket3, connection: GatewayConnection) {
        val application = getApplication2()
        val database = application.databaseHelper
        val gatewayIndex = connection.gatewayDatabaseIndex
        val device = Device()
        device.gatewayDatabaseIndex = gatewayIndex
        device.num = packet.num
        device.deviceAddress = packet.deviceAddress
        device.endPoint = packet.endPoint
        device.deviceName = packet.name
        device.profileID = packet.profileID
        device.deviceID = packet.deviceID
        device.factoryID = packet.factoryID
        device.firmwareID = packet.firmwareID
        device.deviceVersion = packet.deviceVersion
        device.macAddress = packet.deviceMacAddress
        device.params3 = ByteBuffers.emptyBytes
        val stored = database.findDevice(device, gatewayIndex)
        if (stored == null) {
            database.insertDevice(device)
        } else {
            database.updateDeviceRecord(device, stored.databaseIndex, stored.params3 ?: ByteBuffers.emptyBytes)
        }
        if (device.isGroup) application.restartWifiStatusTask() else application.restartStatusTask()
    }

    /**
     * One page of a group's members (type = the group's number in the gateway): the first page
     * replaces the group's rows in GroupDeviceTable.
     */
    private fun onGroupMembers(packet: GroupDevicePacket, connection: GatewayConnection) {
        val application = getApplication2()
        val database = application.databaseHelper
        val gatewayIndex = connection.gatewayDatabaseIndex
        val group = database.findDeviceByAddress(gatewayIndex, packet.groupAddress, GROUP_END_POINT) ?: return
        if (packet.getPageIndex() <= 1) database.deleteGroup(group)
        for (item in packet.items) {
            val device = database.findDeviceByAddress(gatewayIndex, item.address, item.endPoint) ?: continue
            database.addGroupDevice(group.databaseIndex, packet.type, device.databaseIndex, gatewayIndex)
        }
        application.restartWifiStatusTask()
    }

    /**
     * Gateway versions: firmware (STM32), Bluetooth, radio (CC2538, byte-reversed as in the
     * discovery reply), vendor and product ids.
     */
    private fun onVersion(packet: ConfigPacket, connection: GatewayConnection) {
        val application = getApplication2()
        val gateway = connection.gatewayInfo
        gateway.stm32Version = packet.fwVersion
        gateway.bluetoothVersion = packet.bleVersion
        gateway.cc2538Version = ByteUtils.reverseBytes4(packet.radioVersion)
        gateway.factoryID = packet.vendorId
        gateway.firmwareID = packet.productId
        application.databaseHelper.syncGateway(gateway)
        application.restartSyncTask()
    }

    /**
     * Gateway status: its mode sets the pace at which queued scene packets are released
     * (1 = every 300 ms, 2 = every 600 ms, as GatewayManager.setGatewayMode), for this gateway.
     */
    private fun onGatewayStatus(packet: StatusPacket2, connection: GatewayConnection) {
        val mode = packet.mode.toInt()
        if (mode != 1 && mode != 2) return
        connection.stopTimer()
        connection.sceneState = mode
        connection.startScheduleTimer(if (mode == 1) 300 else 600)
    }

    /**
     * The gateway's accounts (idx, name, password, permission): new ones are added to
     * AccountInfoTable, known ones get their name and permission.
     */
    private fun onAccounts(packet: SceneListPacket, connection: GatewayConnection) {
        val application = getApplication2()
        val database = application.databaseHelper
        val gatewayIndex = connection.gatewayDatabaseIndex
        for (item in packet.parse()) {
            val stored = database.getAccountByNum(gatewayIndex, item.payload, item.type)
            if (stored == null) {
                database.addAccount(gatewayIndex, item.payload, item.type)?.let {
                    database.setAccountPermission(gatewayIndex, item.type, item.checksum)
                }
            } else {
                stored.name = item.payload
                stored.permission = item.checksum
                database.updateAccount(stored)
            }
        }
        application.restartPingTask()
    }

    /**
     * One page of an area of the replying account (id, name, members): the area is added to or
     * renamed in AreaInfoTable, and the first page replaces its rows in AreaDeviceTable.
     */
    private fun onArea(packet: AreaDevicesPacket, connection: GatewayConnection) {
        val application = getApplication2()
        val database = application.databaseHelper
        val gatewayIndex = connection.gatewayDatabaseIndex
        val account = database.getAccountByNum(gatewayIndex, connection.accountName, packet.recAccountNum) ?: return
        var area = database.findAreaByTwoKeys(packet.areaId, gatewayIndex, account.databaseIndex)
        if (area == null) {
            val newArea = AreaInfo()
            newArea.areaNum = packet.areaId
            newArea.areaName = packet.areaName
            newArea.gatewayDatabaseIndex = gatewayIndex
            newArea.accountDatabaseIndex = account.databaseIndex
            database.insertArea(newArea)
            area = database.findAreaByTwoKeys(packet.areaId, gatewayIndex, account.databaseIndex) ?: return
        } else if (!Arrays.equals(area.areaName, packet.areaName)) {
            area.areaName = packet.areaName
            database.updateArea(area)
        }
        if (packet.flagValue <= 1) database.deleteAreaByIndex(area)
        for (item in packet.devices) {
            val device = database.findDeviceByAddress(gatewayIndex, item.address, item.endPoint) ?: continue
            database.bindAreaDevice(area, device)
        }
        application.restartHeartbeatTask()
    }

    /**
     * The gateway took the new password (request payload: account number, new password 16): the
     * connection sends it from now on.
     */
    private fun onPasswordChanged(request: PasswordChangePacket, connection: GatewayConnection) {
        val data = request.packetData
        val newPassword = data.copyOfRange(PASSWORD_OFFSET, PASSWORD_OFFSET + 16)
        connection.setAccountPassword(newPassword)
        connection.setPasswordFor(connection.accountName, newPassword)
        EventBus.getDefault().post(FlagMessage(true))
    }

    /**
     * The gateway's PAN id and channel (reply to SetChannelPacket): kept in its row
     * (wirelessVersion = PAN id, channel) and handed to the screens with the gateway's index.
     */
    private fun onNetwork(packet: NetworkPacket, connection: GatewayConnection) {
        val gateway = connection.gatewayInfo
        gateway.wirelessVersion = packet.wirelessVersion
        getApplication2().databaseHelper.syncGateway(gateway)
        EventBus.getDefault().post(IndexedPacketMessage(connection.gatewayDatabaseIndex, packet))
    }

    /** An area written by AreaEditActivity is in the tables (onArea): the home's area list reloads. */
    private fun onAreaSet() {
        EventBus.getDefault().post(PositionSpecB())
    }

    /**
     * The gateway deleted the replying account's area of this number: its device rows and its row
     * leave AreaDeviceTable and AreaInfoTable, and the home's area list reloads.
     */
    private fun onAreaDeleted(packet: BytePacket, connection: GatewayConnection) {
        val database = getApplication2().databaseHelper
        val gatewayIndex = connection.gatewayDatabaseIndex
        val area = database.findAreaByTwoKeys(packet.getValue(), gatewayIndex, connection.accountDatabaseIndex) ?: return
        database.deleteAreaByIndex(area)
        database.deleteAreaByNum(area.areaNum, gatewayIndex, connection.accountDatabaseIndex)
        EventBus.getDefault().post(PositionSpecB())
    }

    /**
     * A reply to a set command of the copy of a gateway's data to a replacement
     * (GatewaySelectedActivity marks the connection online for the copy and sets each stage's
     * request count in a counter of the connection). Each reply counts its stage down; the last one
     * posts the stage's event. A one-byte non-zero status is a refusal and ends the copy. The
     * records are not written to the tables: the copy moves the old gateway's rows at the end.
     * Returns false for any other reply.
     */
    private fun onBackupReply(packetData: ByteArray, request: BasePacket, connection: GatewayConnection): Boolean {
        if (!connection.isOnline) return false
        val event: Any = when (request) {
            is SetDeviceOrGroupDataPacket -> if (--connection.expectedCount == 0) BackupDeviceIsOKEvent() else Unit
            is SetGroupPacket -> if (--connection.loadedCount == 0) BackupGroupIsOKEvent() else Unit
            is SceneBindPacket -> if (--connection.syncTotal == 0) BackupBindSettingIsOKEvent() else Unit
            is SetAccountPacket -> if (--connection.syncIndex == 0) BackupSubAccountIsOKEvent() else Unit
            is SetScenePacket -> if (--connection.syncStep == 0) BackupSceneDeviceIsOKEvent() else Unit
            is SetAreaPacket -> if (--connection.ackCount == 0) BackupAreaDeviceIsOKEvent() else Unit
            is TimerSet -> if (--connection.retryLimit == 0) BackupTimerDeviceIsOKEvent() else Unit
            else -> return false
        }
        if (packetData.size - HEADER_AND_SUM == 1 && packetData[12] != 0.toByte()) {
            EventBus.getDefault().post(BackupFailedEvent())
        } else if (event != Unit) {
            EventBus.getDefault().post(event)
        }
        return true
    }

    /**
     * A set command of the copy got no reply after its last try: the copy fails.
     */
    private fun onBackupTimedOut(connection: GatewayConnection) {
        if (connection.isOnline) EventBus.getDefault().post(BackupFailedEvent())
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
            is PasswordChangePacket -> EventBus.getDefault().post(FlagMessage(false))
            is SetDeviceOrGroupDataPacket, is SetGroupPacket, is SceneBindPacket, is SetAccountPacket,
            is SetScenePacket, is SetAreaPacket, is TimerSet -> onBackupTimedOut(connection)
        }
    }

    // Groups (J31-J34): a device or group record set (0x14) is answered with the record, a group's
    // member table (0x2A) with the stored page, a record delete (0x16) with its number, the clearing
    // of a group's members (0x2C) with (group number, result), a Groups-cluster add (0x00) or
    // remove (0x03) on a device with the ZCL response (status, group id).
    private const val CODE_SET_RECORD: Byte = 0x14
    private const val CODE_SET_GROUP: Byte = 0x2A
    private const val CODE_DELETE: Byte = 0x16
    private const val CODE_GROUP_MEMBERS_CLEARED: Byte = 0x2C
    private const val CODE_ZCL: Byte = 0x01
    private const val DEVICE_REPLY: Byte = 0x08
    private const val GROUPS_CLUSTER = 0x0004
    private const val GROUP_ADDED = 2      // GroupEditActivity's operation codes, as PacketNumMessage counts
    private const val GROUP_COMMITTED = 3

    /**
     * A record set: stored like a synced record; for a group the editor is told (a refusal or an
     * unreadable reply counts as failed).
     */
    private fun onRecordSet(packetData: ByteArray, request: BasePacket?, connection: GatewayConnection) {
        val packet = DeviceInfoPacket3.parse(packetData)
        if (packet != null) onDeviceRecord(packet, connection)
        if (packet?.endPoint == GROUP_END_POINT || (packet == null && request is SetDeviceOrGroupDataPacket)) {
            EventBus.getDefault().post(PacketNumMessage(packet == null, GROUP_ADDED, packet?.num ?: ByteBuffers.twoBytes))
        }
    }

    /**
     * A group's member table as the gateway stored it: GroupDeviceTable follows; the last page
     * completes the editor's commit.
     */
    private fun onGroupSet(packetData: ByteArray, request: BasePacket?, connection: GatewayConnection) {
        val packet = GroupDevicePacket.parse(packetData)
        if (packet != null) onGroupMembers(packet, connection)
        if (packet == null && request !is SetGroupPacket) return
        if (packet == null || packet.isLastPage()) {
            EventBus.getDefault().post(PacketNumMessage(packet == null, GROUP_COMMITTED, byteArrayOf(packet?.type ?: 0)))
        }
    }

    /**
     * The gateway deleted the record with this number: a group's member rows go with it.
     */
    private fun onRecordDeleted(packet: com.branotro.ilightsinv2.packet.NumberPacket, connection: GatewayConnection) {
        val application = getApplication2()
        val database = application.databaseHelper
        for (device in database.getDevicesByGateway(connection.gatewayDatabaseIndex)) {
            if (ByteUtils.bytesToShort(device.num) == packet.numberValue && device.isGroup) database.deleteGroupDevices(device.databaseIndex)
        }
        database.deleteDeviceInGateway(connection.gatewayDatabaseIndex, packet.numberValue)
        application.restartStatusTask()
        EventBus.getDefault().post(SpareMessage())
    }

    /**
     * A device's answer to a Groups-cluster add (0) or remove (3): the editor counts it, failed
     * when the status is not 0.
     */
    private fun onGroupsClusterReply(packet: ClusterCommandPacket, connection: GatewayConnection) {
        if (ByteUtils.bytesToShort(packet.clusterID) != GROUPS_CLUSTER) return
        connection.removePending(packet)
        val operation = if (packet.commandType.toInt() == 0) 0 else 1
        EventBus.getDefault().post(DeviceAddressFlagMessage(packet.cmdFormat[0].toInt() != 0, operation, packet.deviceAddress, packet.endPoint))
    }
}
