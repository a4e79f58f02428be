/*
 * Turns every frame from gateways and the cloud relay into connection, table and screen updates,
 * and turns requests that end with no reply into time-out events. handleReceivedPacket routes by
 * type and code: cloud frames go to onCloudReply, and discovery and login replies are handled
 * without a logged-in connection. All other frames pass through onReply, which clears the pending
 * request, lets a running backup copy take its set replies, then tries device (0x08) replies
 * before the gateway code table. onDropped and onRetryExhausted are the entry points for requests
 * that end without a reply. The object holds only constants: counters, passwords and timers live
 * in GatewayConnection, records in DatabaseHelper, and results leave through the default EventBus.
 */
package com.branotro.ilightsinv2.connection

import com.branotro.ilightsinv2.application.MyApplication
import com.branotro.ilightsinv2.data.DatabaseHelper
import com.branotro.ilightsinv2.command2.ByteValuePacket
import com.branotro.ilightsinv2.command2.LoginRequest
import com.branotro.ilightsinv2.command2.SceneBindPacket
import com.branotro.ilightsinv2.command2.SetAccountPacket
import com.branotro.ilightsinv2.command2.SetDeviceOrGroupDataPacket
import com.branotro.ilightsinv2.command2.SetGroupPacket
import com.branotro.ilightsinv2.command2.SetScenePacket
import com.branotro.ilightsinv2.command2.TimerSet
import com.branotro.ilightsinv2.command2.PasswordChangePacket
import com.branotro.ilightsinv2.command2.AreaConfigPacket as SetAreaPacket
import com.branotro.ilightsinv2.command2.SetGatewayNamePacket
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
import com.branotro.ilightsinv2.message.DatabaseIndexMessage
import com.branotro.ilightsinv2.message.FlagMessage
import com.branotro.ilightsinv2.message.GatewayHolder
import com.branotro.ilightsinv2.message.GatewayMacHolder
import com.branotro.ilightsinv2.message.GatewayMessage
import com.branotro.ilightsinv2.message.GroupPacketMessage
import com.branotro.ilightsinv2.message.NetworkAckMessage
import com.branotro.ilightsinv2.message.IndexedPacketMessage
import com.branotro.ilightsinv2.message.AreaListUpdateEvent
import com.branotro.ilightsinv2.message.RemoteGatewayOfflineEvent
import com.branotro.ilightsinv2.message.DeviceScanDeleteEvent
import com.branotro.ilightsinv2.message.DeviceScanUpdateEvent
import com.branotro.ilightsinv2.message.TimerMessage
import com.branotro.ilightsinv2.message.ValueMessage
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
import com.branotro.ilightsinv2.packet.StatusPacket3
import com.branotro.ilightsinv2.protocol.BasePacket
import com.branotro.ilightsinv2.protocol.IpPacketData
import com.branotro.ilightsinv2.util.ByteBuffers
import com.branotro.ilightsinv2.util.ByteUtils
import com.branotro.ilightsinv2.message.BindListUpdateEvent
import com.branotro.ilightsinv2.message.AccountListUpdateEvent
import com.branotro.ilightsinv2.message.DeviceSaveStatePacketHolder
import com.branotro.ilightsinv2.message.ItemAckMessage
import com.branotro.ilightsinv2.packet.NumberPacket
import com.branotro.ilightsinv2.packet2.ClusterCommandPacket
import com.branotro.ilightsinv2.packet2.DeviceSaveStatePacket
import com.branotro.ilightsinv2.packet2.EndpointPacket
import com.branotro.ilightsinv2.packet2.SensorDataPacket
import com.branotro.ilightsinv2.message.DeviceHeader
import com.branotro.ilightsinv2.message.IndexedConfigMessage
import com.branotro.ilightsinv2.message.IndexedSceneMessage
import com.branotro.ilightsinv2.packet2.SwitchStatePacket
import com.branotro.ilightsinv2.packet2.DevicePowerPacket
import com.branotro.ilightsinv2.message.SequencedPacket
import com.branotro.ilightsinv2.message.DeviceAddressFlagMessage
import com.branotro.ilightsinv2.message.PacketNumMessage
import com.branotro.ilightsinv2.message.ScenePacketMessage
import com.branotro.ilightsinv2.message.SpareMessage
import com.branotro.ilightsinv2.packet.BytePairPacket
import com.branotro.ilightsinv2.command.FirmwareSizePacket
import com.branotro.ilightsinv2.command.FirmwareVersionPacket as FirmwareVersionCommand
import com.branotro.ilightsinv2.command.QueryDeviceInfoCommand
import com.branotro.ilightsinv2.command.ReadFirmwareBlockCommand
import com.branotro.ilightsinv2.command.RebootDeviceCommand
import com.branotro.ilightsinv2.command.RebootPacket
import com.branotro.ilightsinv2.command.StartFirmwareUpdateCommand
import com.branotro.ilightsinv2.command2.DataChunkCommand
import com.branotro.ilightsinv2.command2.FirmwareUpdateCommand
import com.branotro.ilightsinv2.message.CC2530InstallOverTimeEvent
import com.branotro.ilightsinv2.message.CC2538UpdateOverTimeEvent
import com.branotro.ilightsinv2.message.DeviceUpdateFileSizeBackEvent
import com.branotro.ilightsinv2.message.DeviceUpdateSizeBackEvent
import com.branotro.ilightsinv2.message.MeshAckMessage
import com.branotro.ilightsinv2.message.OTACC2530UpdateFinishEvent
import com.branotro.ilightsinv2.message.OTACC2530UpdateGetDataEvent
import com.branotro.ilightsinv2.message.OTACC2530UpdateRequestEvent
import com.branotro.ilightsinv2.message.OTACC2538UpdateGetDataEvent
import com.branotro.ilightsinv2.message.OTACC2538UpdateRequestEvent
import com.branotro.ilightsinv2.message.OTASTM32FirmwareDataEvent
import com.branotro.ilightsinv2.message.OTASTM32InstallOverTimeEvent
import com.branotro.ilightsinv2.message.OTASTM32RequestEvent
import com.branotro.ilightsinv2.message.SensorAckMessage
import com.branotro.ilightsinv2.message.SensorDataMessage
import com.branotro.ilightsinv2.packet.ParamPacket2
import com.branotro.ilightsinv2.packet.StatePacket
import com.branotro.ilightsinv2.packet2.DeviceInfoResponse
import com.branotro.ilightsinv2.packet2.DeviceVersionResponse
import com.branotro.ilightsinv2.packet2.FirmwareInfoPacket
import com.branotro.ilightsinv2.packet2.FirmwareStartResponse
import com.branotro.ilightsinv2.packet2.FirmwareVersionPacket
import com.branotro.ilightsinv2.packets.ChannelPacket
import com.branotro.ilightsinv2.packets.ColorPacket
import com.branotro.ilightsinv2.protocol.sensor.ExtendedSecureRequest
import com.branotro.ilightsinv2.protocol.sensor.RelayRequest
import com.branotro.ilightsinv2.protocol.sensor.SecureRequest
import org.greenrobot.eventbus.EventBus
import java.util.Arrays

/**
 * Receive side of the gateway protocol. A reply names its gateway by MAC (bytes 2..7), echoes the
 * code of the request it answers in byte 8 and that request's sequence in byte 11. It is parsed by
 * the packet class for that code, clears the pending request, is written to the database and is
 * handed to the screens as an event.
 */
object PacketHandleHelper {
    /**
     * Discovery and login replies are matched before a connection is required: a discovery reply
     * can come from a gateway the manager does not hold yet, and onLogin accepts a null
     * connection, posting its event without clearing anything.
     */
    private const val CODE_DISCOVERY: Byte = 0x78
    private const val CODE_LOGIN: Byte = 0x50
    // Sync queries and the layouts their replies carry.
    private const val CODE_DEVICE_LIST: Byte = 0x1D      // DeviceInfoPacket3, one device or group record per frame
    private const val CODE_GROUP_LIST: Byte = 0x17       // GroupDevicePacket, one page of a group's members per frame
    private const val CODE_VERSION: Byte = 0x22          // ConfigPacket
    private const val CODE_STATUS: Byte = 0x13           // StatusPacket2
    // The account query (0x31) is answered with several record kinds; each frame names its layout
    // by the code of the command that writes that record (byte 11 still echoes the query's sequence).
    private const val CODE_ACCOUNTS: Byte = 0x30         // SetAccountPacket's records: SceneListPacket (account list)
    private const val CODE_AREA: Byte = 0x1F             // AreaConfigPacket's records: AreaDevicesPacket
    private const val CODE_PASSWORD: Byte = 0x32         // PasswordChangePacket
    // Device scan: ByteValuePacket opens joining for n seconds (0 closes it). The reply is a
    // StatusPacket3; a device that joins meanwhile is announced under the same code as a
    // DeviceInfoPacket3 record.
    private const val CODE_SCAN: Byte = 0x90.toByte()
    /**
     * Content length from which a scan frame (code 0x90) is read as a joined device's record.
     * Content is frame size minus HEADER_AND_SUM, so a 61-byte frame has 48 content bytes and is
     * read as the scan status, while a 62-byte frame is read as a DeviceInfoPacket3.
     */
    private const val DEVICE_RECORD_SIZE = 49
    private const val CODE_SET_CHANNEL: Byte = 0x92.toByte() // SetChannelPacket: NetworkPacket (PAN id 2, channel)
    // Gateway settings: the name reply acks SetGatewayNamePacket, whose request payload
    // (01 00 00 00, range, name 24, [power / 10]) holds what the gateway took; the PAN/channel query
    // (DeviceListQuery) is answered with NetworkPacket.
    private const val CODE_SET_NAME: Byte = 0x71
    private const val CODE_NETWORK: Byte = 0x93.toByte()
    /**
     * Offset of the range byte inside a SetGatewayNamePacket request; the 24 name bytes follow at
     * 50..73.
     */
    private const val NAME_REQUEST_RANGE = 49
    // Device edit: the device record set (0x14) is answered with the record, a delete
    // (0x16, NumberPacket or CommandRetweetDeleteDevice) with the deleted number.
    private const val CODE_SET_RECORD: Byte = 0x14
    private const val CODE_DELETE: Byte = 0x16
    private const val CODE_DELETE_AREA: Byte = 0x21      // ModeSettingPacket (delete area): BytePacket (area number)
    // Scenes and timers: the set commands are answered with the stored record
    // (SceneDataPacket, TimerPacket page), the deletes (DeleteScenePacket 0x1C, GatewayIdentityPacket
    // 0x12) with the deleted number (BytePacket).
    private const val CODE_SET_SCENE: Byte = 0x1A
    private const val CODE_DELETE_SCENE: Byte = 0x1C
    private const val CODE_SET_TIMER: Byte = 0x10
    private const val CODE_DELETE_TIMER: Byte = 0x12
    /**
     * The account number sits just before, at 45; onPasswordChanged copies the 16 password bytes
     * 46..61.
     */
    private const val PASSWORD_OFFSET = 46         // request: header 45 bytes, account number, new password
    /**
     * End point that marks a group: group rows are found by address with this end point, and a
     * record set whose end point is 0xFF is reported to the group editor.
     */
    private const val GROUP_END_POINT: Byte = 0xFF.toByte()
    /**
     * Bytes of a gateway frame outside its content: 12 header bytes (content starts at index 12)
     * and the trailing sum byte. Content length is size - 13 throughout, e.g. a 14-byte frame has
     * one content byte; anything under 13 bytes is dropped before its code is read.
     */
    private const val HEADER_AND_SUM = 13
    // A login reply that carries the gateway time (ReservedPacket, 6 bytes) is an acceptance; a
    // single status byte (0xFE wrong password, 0xFF unknown account) is a refusal.
    private const val LOGIN_TIME_SIZE = 6

    /**
     * ApplicationProvider() calls that object's invoke, so the application is fetched anew on each
     * call; DatabaseHelperProvider reaches the database through this as well.
     */
    fun getApplication2(): MyApplication = ApplicationProvider()

    /**
     * Entry for every received frame. The length check comes first because the code at 8 and the
     * MAC at 2..7 are read next. A cloud frame (type 0x15) leaves before those reads, since its
     * MAC is at 1..6 and its code at 47.
     */
    fun handleReceivedPacket(packetData: ByteArray, ipPacketData: IpPacketData) {
        if (packetData.size < HEADER_AND_SUM) return
        if (packetData[0] == CLOUD_REPLY) return onCloudReply(packetData)
        // With no connection (getGateway gave null), only discovery and login replies are handled
        // and every other code is dropped.
        val connection = GatewayManagerProvider().getGateway(packetData.copyOfRange(2, 8))
        when (packetData[8]) {
            // A discovery reply that GatewayInfoPacket can't parse is dropped without any event.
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
        // A frame AckPacket can't parse is dropped here, before the pending list, the tables or
        // any screen is touched.
        val ack = AckPacket.parse(packetData) ?: return
        // removePending returns the request this reply answers, or null when none matches. The
        // code handlers below run either way, but the branches that test the request's type
        // (accounts, area, password, name, group edits, gateway install blocks) then do only their
        // request-free part.
        val request = connection.removePending(ack)
        // A running backup copy takes replies to its set commands before any handler, so those
        // replies only count down and never reach the table writes below; with no matching request
        // this step is skipped.
        if (request != null && onBackupReply(packetData, request, connection)) return
        // Everything after removePending is inside the try, so a handler that reads past short
        // content stops where it is: the request stays cleared and any rows already written stay
        // written.
        try {
            // Device replies (type 0x08) are tried before the table because their codes overlap
            // gateway codes. 0x16 is a device delete here but a record delete below, 0x32 a save
            // state but a password change, and 0x33 a save-state read but an account delete.
            if (packetData[0] == DEVICE_REPLY && onDeviceReply(packetData, connection)) return
            when (packetData[8]) {
                CODE_DEVICE_LIST -> DeviceInfoPacket3.parse(packetData)?.let { onDeviceRecord(it, connection) }
                CODE_GROUP_LIST -> GroupDevicePacket.parse(packetData)?.let { onGroupMembers(it, connection) }
                CODE_VERSION -> ConfigPacket.parse(packetData)?.let { onVersion(it, connection) }
                CODE_STATUS -> StatusPacket2.parse(packetData)?.let { onGatewayStatus(it, connection) }
                // Order matters here. Rows are written first, then the passwords by name, and only
                // when the pending request was a SetAccountPacket its device list. onAccountSet
                // looks the account up by number, so it needs the row onAccounts may just have
                // added.
                CODE_ACCOUNTS -> SceneListPacket.parse(packetData)?.let { onAccounts(it, connection); onAccountPasswords(it, connection); if (request is SetAccountPacket) onAccountSet(request, connection) }
                // onArea writes the page before onAreaSet posts the reload, so the list reads the
                // new rows; a page that fails to parse posts no reload, even for an area set.
                CODE_AREA -> AreaDevicesPacket.parse(packetData)?.let { onArea(it, connection); if (request is SetAreaPacket) onAreaSet() }
                // The reply's content is not read: the new password comes from the request's
                // bytes, so a reply with no pending PasswordChangePacket changes nothing.
                CODE_PASSWORD -> if (request is PasswordChangePacket) onPasswordChanged(request, connection)
                // onScan gets the raw frame because a scan frame holds one of two layouts, chosen
                // by its length.
                CODE_SCAN -> onScan(packetData, connection)
                // The channel set and the PAN/channel query (0x93) are both answered with a
                // NetworkPacket and take the same handler.
                CODE_SET_CHANNEL -> NetworkPacket.parse(packetData)?.let { onNetwork(it, connection) }
                CODE_SET_NAME -> if (request is SetGatewayNamePacket) onGatewayNamed(request, connection)
                CODE_NETWORK -> NetworkPacket.parse(packetData)?.let { onNetwork(it, connection) }
                CODE_DELETE_AREA -> BytePacket.parse(packetData)?.let { onAreaDeleted(it, connection) }
                // Record and group sets get the raw frame and the request, so a reply too short to
                // parse can still be reported to the group editor as failed when the request type
                // shows it was a group edit.
                CODE_SET_RECORD -> onRecordSet(packetData, request, connection)
                CODE_SET_GROUP -> onGroupSet(packetData, request, connection)
                CODE_DELETE -> com.branotro.ilightsinv2.packet.NumberPacket.parse(packetData)?.let { onRecordDeleted(it, connection) }
                // The clearing of a group's members is only posted, as (group number, result); no
                // table row changes here.
                CODE_GROUP_MEMBERS_CLEARED -> BytePairPacket.parse(packetData)?.let { EventBus.getDefault().post(ScenePacketMessage(it)) }
                CODE_ZCL -> if (packetData[0] == DEVICE_REPLY) ClusterCommandPacket.parse(packetData)?.let { onGroupsClusterReply(it, connection) }
                // CODE_CC2538_VERSION and CODE_CC2538_REBOOT are both answered with the running
                // version, posted as an update request event.
                CODE_CC2538_VERSION, CODE_CC2538_REBOOT -> FirmwareVersionPacket.parse(packetData)?.let { EventBus.getDefault().post(OTACC2538UpdateRequestEvent(it)) }
                // Size and data replies share a handler that tells the end report from a block
                // request by content length.
                CODE_CC2538_SIZE, CODE_CC2538_DATA -> onFirmwareBlockWanted(packetData)
                // 0xD0..0xD6 serve two installs: the gateway's own (type 1 replies) and a device's
                // (type 0x08, which onDeviceReply passes on). onOtaReply splits them by the type
                // byte and needs the request for the gateway's block reply.
                CODE_OTA_D0, CODE_OTA_D2, CODE_DEVICE_BLOCK, CODE_DEVICE_REBOOT -> onOtaReply(packetData, request)
                // An account delete and a permission change come only from gateway replies; a
                // device reply with 0x33 was already taken by onDeviceReply as a save-state read.
                CODE_ACCOUNT_DELETED -> BytePacket.parse(packetData)?.let { onAccountDeleted(it, connection) }
                CODE_ACCOUNT_PERMISSION -> BytePairPacket.parse(packetData)?.let { onAccountPermission(it, connection) }
                // Sets are answered with the record the gateway stored and deletes with the
                // number, so the tables follow what the gateway kept rather than what was sent.
                CODE_SET_SCENE -> com.branotro.ilightsinv2.packet.SceneDataPacket.parse(packetData)?.let { onScene(it, connection) }
                CODE_DELETE_SCENE -> BytePacket.parse(packetData)?.let { onSceneDeleted(it, connection) }
                CODE_SET_TIMER -> com.branotro.ilightsinv2.packet.TimerPacket.parse(packetData)?.let { onTimer(it, connection) }
                CODE_DELETE_TIMER -> BytePacket.parse(packetData)?.let { onTimerDeleted(it, connection) }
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
        // A new row starts with empty params3; for a known row, updateDeviceRecord is passed the
        // stored params3 instead (empty when null) along with the new fields.
        device.params3 = ByteBuffers.emptyBytes
        // findDevice is given the filled Device, so the fields it matches on must be set before
        // this call.
        val stored = database.findDevice(device, gatewayIndex)
        if (stored == null) {
            database.insertDevice(device)
        } else {
            database.updateDeviceRecord(device, stored.databaseIndex, stored.params3 ?: ByteBuffers.emptyBytes)
        }
        // One record restarts only the list it belongs to: a group's record the group list, any
        // other the device list.
        if (device.isGroup) application.restartGroupListUpdateTask() else application.restartDeviceListUpdateTask()
    }

    /**
     * One page of a group's members (type = the group's number in the gateway): the first page
     * replaces the group's rows in GroupDeviceTable.
     */
    private fun onGroupMembers(packet: GroupDevicePacket, connection: GatewayConnection) {
        val application = getApplication2()
        val database = application.databaseHelper
        val gatewayIndex = connection.gatewayDatabaseIndex
        // A page for a group that has no row yet is dropped, so the group's own record (0x1D) must
        // be stored before its members. Members with an unknown (address, end point) are skipped
        // the same way in the loop.
        val group = database.findDeviceByAddress(gatewayIndex, packet.groupAddress, GROUP_END_POINT) ?: return
        // Page index 0 or 1 deletes the group's member rows before adding, and later pages only
        // add, so the pages must come in order. E.g. pages 1 and 2 of a 12-member group leave all
        // 12 rows, while a lone page 2 keeps the old rows too.
        if (packet.getPageIndex() <= 1) database.deleteGroup(group)
        for (item in packet.items) {
            val device = database.findDeviceByAddress(gatewayIndex, item.address, item.endPoint) ?: continue
            database.addGroupDevice(group.databaseIndex, packet.type, device.databaseIndex, gatewayIndex)
        }
        application.restartGroupListUpdateTask()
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
        // The connection's GatewayConfig is changed in place, so connection.gatewayInfo has the
        // versions even before syncGateway writes them.
        application.databaseHelper.syncGateway(gateway)
        application.restartSyncTask()
    }

    /**
     * Gateway status: its mode sets the pace at which queued scene packets are released
     * (1 = every 300 ms, 2 = every 600 ms, as GatewayManager.setGatewayMode), for this gateway.
     */
    private fun onGatewayStatus(packet: StatusPacket2, connection: GatewayConnection) {
        val mode = packet.mode.toInt()
        // Only modes 1 and 2 are acted on; any other value keeps the running timer and sceneState
        // as they were.
        if (mode != 1 && mode != 2) return
        // The old timer is stopped before the new one starts at the mode's period, e.g. mode 2
        // starts a 600 ms timer.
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
        // In these items payload is the account name, type its number, checksum its permission and
        // extra its password, the same reading onAccountPasswords uses.
        for (item in packet.parse()) {
            val stored = database.getAccountByNum(gatewayIndex, item.payload, item.type)
            if (stored == null) {
                // A new row gets its permission in a second write, and only when addAccount
                // returned a non-null result.
                database.addAccount(gatewayIndex, item.payload, item.type)?.let {
                    database.setAccountPermission(gatewayIndex, item.type, item.checksum)
                }
            } else {
                // A known account takes the name and permission from the gateway; its password is
                // kept by name in the connection, not here.
                stored.name = item.payload
                stored.permission = item.checksum
                database.updateAccount(stored)
            }
        }
        application.restartAccountListUpdateTask()
    }

    /**
     * One page of an area of the replying account (id, name, members): the area is added to or
     * renamed in AreaInfoTable, and the first page replaces its rows in AreaDeviceTable.
     */
    private fun onArea(packet: AreaDevicesPacket, connection: GatewayConnection) {
        val application = getApplication2()
        val database = application.databaseHelper
        val gatewayIndex = connection.gatewayDatabaseIndex
        // The area belongs to the account whose number the page carries. A page whose account has
        // no row yet is dropped, so the account list (0x30) has to be synced first.
        val account = database.getAccountByNum(gatewayIndex, connection.accountName, packet.recAccountNum) ?: return
        var area = database.findAreaByTwoKeys(packet.areaId, gatewayIndex, account.databaseIndex)
        if (area == null) {
            val newArea = AreaInfo()
            newArea.areaNum = packet.areaId
            newArea.areaName = packet.areaName
            newArea.gatewayDatabaseIndex = gatewayIndex
            newArea.accountDatabaseIndex = account.databaseIndex
            database.insertArea(newArea)
            // The new row is read back for its databaseIndex, which bindAreaDevice needs; if that
            // read finds nothing, the page is dropped.
            area = database.findAreaByTwoKeys(packet.areaId, gatewayIndex, account.databaseIndex) ?: return
        } else if (!Arrays.equals(area.areaName, packet.areaName)) {
            area.areaName = packet.areaName
            database.updateArea(area)
        }
        // flagValue works as the page number: 0 or 1 clears the area's device rows before the
        // loop, and higher pages append. E.g. pages 1 and 2 together leave the members of both.
        if (packet.flagValue <= 1) database.deleteAreaByIndex(area)
        for (item in packet.devices) {
            val device = database.findDeviceByAddress(gatewayIndex, item.address, item.endPoint) ?: continue
            database.bindAreaDevice(area, device)
        }
        application.restartAreaListUpdateTask()
    }

    /**
     * Scan frames: the scan status (posted as the packet itself; nonzero = joining is open), or a
     * device that joined. A new MAC gets a row in DeviceInfoTable (DatabaseIndexMessage), a known
     * one has its row refreshed (ValueMessage); both carry the row's index.
     */
    private fun onScan(packetData: ByteArray, connection: GatewayConnection) {
        // Content length picks the layout: e.g. a 14-byte frame with one content byte is posted as
        // a StatusPacket3, while 49 or more content bytes are read as a joined device.
        if (packetData.size - HEADER_AND_SUM < DEVICE_RECORD_SIZE) {
            StatusPacket3.parse(packetData)?.let { EventBus.getDefault().post(it) }
            return
        }
        val packet = DeviceInfoPacket3.parse(packetData) ?: return
        // The MAC is looked up before onDeviceRecord stores the record, since once stored it would
        // be found; the second lookup gets the row's databaseIndex for the event.
        val database = DatabaseHelperProvider()
        val probe = Device()
        probe.macAddress = packet.deviceMacAddress
        val known = database.findDevice(probe, connection.gatewayDatabaseIndex) != null
        onDeviceRecord(packet, connection)
        val stored = database.findDevice(probe, connection.gatewayDatabaseIndex) ?: return
        EventBus.getDefault().post(if (known) ValueMessage(stored.databaseIndex) else DatabaseIndexMessage(stored.databaseIndex))
    }

    /**
     * The gateway took the new password (request payload: account number, new password 16): the
     * connection sends it from now on.
     */
    private fun onPasswordChanged(request: PasswordChangePacket, connection: GatewayConnection) {
        val data = request.packetData
        val newPassword = data.copyOfRange(PASSWORD_OFFSET, PASSWORD_OFFSET + 16)
        // Byte 45 names the account changed. When it is not this login's number, the password is
        // only kept under that account's name and no FlagMessage is posted.
        if (data[PASSWORD_OFFSET - 1] != connection.accountNum) return onSubAccountPassword(data[PASSWORD_OFFSET - 1], newPassword, connection)
        // Both stores change. setAccountPassword feeds the header of every frame the connection
        // builds from now on, since the create functions put accountPassword in each header, and
        // setPasswordFor keeps the password by account name.
        connection.setAccountPassword(newPassword)
        connection.setPasswordFor(connection.accountName, newPassword)
        // Success is FlagMessage(true); onRetryExhausted posts FlagMessage(false) when the same
        // request gets no reply.
        EventBus.getDefault().post(FlagMessage(true))
    }

    // Replies to device (type 0x04) requests come as type 0x08; a ZCL reply (code 0x01) has
    // ClusterCommandPacket content, the save-state (0x32/0x33) replies EndpointPacket content
    // (address, end point, state), the binding (0x24/0x26) replies SensorDataPacket content.
    private const val DEVICE_REPLY: Byte = 0x08
    private const val CODE_ZCL: Byte = 0x01
    private const val CODE_SCENE_BIND: Byte = 0x24
    private const val CODE_CHANNEL_ADDRESSES: Byte = 0x26
    private const val CODE_SAVE_STATE_SET: Byte = 0x32
    private const val CODE_SAVE_STATE_READ: Byte = 0x33
    /**
     * The ZCL payload starts seven bytes into the content, at index 19. onDeviceReply passes bytes
     * from 19 up to the sum byte, e.g. a 30-byte frame gives 10 data bytes, 19..28.
     */
    private const val ZCL_DATA = 12 + 7
    private const val READ_ATTRIBUTES_RESPONSE: Byte = 0x01
    /**
     * A ZCL reply of command type 66 whose first data byte is 63 is an unbind answer; any other
     * command-66 reply reaches the read-attributes check and is ignored.
     */
    private const val VALUE_COMMAND: Byte = 66
    private const val UNBIND_VALUE: Byte = 63

    /**
     * A device request's reply; requests keyed by device address are cleared by that address.
     * Returns false for a code handled with the gateway replies (PAN id and channel).
     */
    private fun onDeviceReply(packetData: ByteArray, connection: GatewayConnection): Boolean {
        when (packetData[8]) {
            // Every reply here already had its request removed by sequence in onReply; the ZCL,
            // save-state and binding paths also remove by the parsed packet, which matches
            // requests keyed by address.
            CODE_ZCL -> ClusterCommandPacket.parse(packetData)?.let {
                connection.removePending(it)
                onClusterReply(it, packetData.copyOfRange(ZCL_DATA, packetData.size - 1), connection)
            }
            // EndpointPacket.parse only checks that the frame can be read; the event carries a
            // DeviceSaveStatePacket built over the whole frame.
            CODE_SAVE_STATE_SET, CODE_SAVE_STATE_READ -> EndpointPacket.parse(packetData)?.let { DeviceSaveStatePacket(packetData) }?.let {
                connection.removePending(it)
                EventBus.getDefault().post(DeviceSaveStatePacketHolder(it))
            }
            CODE_SCENE_BIND, CODE_CHANNEL_ADDRESSES -> SensorDataPacket.parse(packetData)?.let {
                connection.removePending(it)
                onBindingsSet(it, connection)
            }
            CODE_DELETE -> NumberPacket.parse(packetData)?.let { onDeviceDeleted(it, connection) }
            CODE_DEVICE_STATE -> EndpointPacket.parse(packetData)?.let { onDeviceState(it, connection) }
            // create returns null for a frame it can't read, and that still counts as handled, as
            // does any failed parse above. Because the return true follows the when, such a frame
            // never reaches the gateway table.
            CODE_LUX_READ -> SwitchStatePacket.create(packetData)?.let { onLuxRead(it, connection) }
            CODE_MICROWAVE_READ -> DevicePowerPacket.create(packetData)?.let { onMicrowaveRead(it, connection) }
            else -> return false
        }
        return true
    }

    /**
     * Read-attribute answers: cluster 0x0019 gives factory 2, firmware 2, version 4 (stored in
     * DeviceInfoTable), to the power query also the rating 2; the private cluster 0xFFEE gives (id LE, type 0x20 uint8 / 0x21 uint16 LE,
     * value) records, handed to the edit screen as a DeviceExtra.
     */
    private fun onClusterReply(packet: ClusterCommandPacket, data: ByteArray, connection: GatewayConnection) {
        // Groups-cluster (0x0004) replies go to the group editor whatever their command type,
        // before the unbind and read-attributes checks.
        if (ByteUtils.bytesToShort(packet.clusterID) == GROUPS_CLUSTER) return onGroupsClusterReply(packet, connection)
        // A six-scene panel's answer to ValuePacket's one-byte value 63 (DeviceEditActivity.SendUnbindOrder).
        if (packet.commandType == VALUE_COMMAND && data.firstOrNull() == UNBIND_VALUE) return onBindingsCleared(packet.deviceAddress, packet.endPoint, connection)
        // Only read-attribute responses (command type 1) are stored; every other ZCL reply ends
        // here.
        if (packet.commandType != READ_ATTRIBUTES_RESPONSE) return
        val application = getApplication2()
        val database = application.databaseHelper
        val gatewayIndex = connection.gatewayDatabaseIndex
        when (ByteUtils.bytesToShort(packet.clusterID)) {
            0x0019 -> {
                val device = database.findDeviceByAddress(gatewayIndex, packet.deviceAddress, packet.endPoint) ?: return
                // Values sit at fixed places in data: factory 0..1, firmware 2..3, version 4..7.
                // Data shorter than 8 bytes throws, and onReply's catch takes it with the request
                // already cleared.
                device.factoryID = data.copyOfRange(0, 2)
                device.firmwareID = data.copyOfRange(2, 4)
                device.deviceVersion = data.copyOfRange(4, 8)
                database.updateDeviceRecord(device, device.databaseIndex, device.params3 ?: ByteBuffers.emptyBytes)
                // Ten or more bytes means the rating at 8..9 follows, which only the power query
                // form carries; 8 or 9 bytes store the versions alone.
                if (data.size >= 10) onPowerRating(device, data, connection)
                application.restartDeviceListUpdateTask()
            }
            0xFFEE -> {
                val extra = Device.DeviceExtra(packet.deviceAddress, packet.endPoint, gatewayIndex)
                var o = 0
                // Records are read while four bytes remain (id 2 LE, type, value). Type 0x21 takes
                // a two-byte value and five bytes; any other type takes one byte and four. E.g.
                // data 03 00 20 1E 11 00 21 2C 01 sets id 3 to 30 and id 0x11 to 300, with o going
                // 0, 4, 9.
                while (o + 3 < data.size) {
                    val id = (data[o].toInt() and 0xFF) or ((data[o + 1].toInt() and 0xFF) shl 8)
                    val wide = data[o + 2] == 0x21.toByte()
                    val value = if (wide) (data[o + 3].toInt() and 0xFF) or ((data[o + 4].toInt() and 0xFF) shl 8)
                        else data[o + 3].toInt() and 0xFF
                    // An id not listed is skipped but still advances by its width, so the
                    // following records stay aligned.
                    when (id) {
                        0x00 -> extra.lifeHour = value
                        0x01 -> extra.currLifeHour = value
                        0x02 -> extra.stateSave = value
                        0x03 -> extra.autoRunSensorTime = value
                        0x04 -> extra.dischargeTime = value
                        0x10 -> extra.baudrate = value
                        0x11 -> extra.setTYPE1_10V(value)
                        0x17 -> extra.daylight_MinDim = value
                        0x22 -> extra.resetNum = value
                        0x23 -> extra.saveOffStatus = value
                        0x24 -> extra.commandTime = value
                    }
                    o += if (wide) 5 else 4
                }
                // The DeviceExtra gathers all records of one reply and is posted once after the
                // walk, even when no id matched.
                EventBus.getDefault().post(ItemAckMessage(extra))
            }
        }
    }

    /**
     * The energy report's power query (type 7) also reads attribute 0x00FE: the rating in W, BE
     * after the version. It is stored as DeviceTempA and the report told (sequence 7, gateway index).
     */
    private fun onPowerRating(device: Device, data: ByteArray, connection: GatewayConnection) {
        // Only called with at least 10 data bytes, so the slice 8..10 is always two bytes; the
        // rating is stored before the report is told through DeviceAddressMessage.
        DatabaseHelperProvider().setDeviceTempA(device.databaseIndex, ByteUtils.bytesToShort(data.copyOfRange(8, 10)))
        EventBus.getDefault().post(com.branotro.ilightsinv2.message.DeviceAddressMessage(true, 7, connection.gatewayDatabaseIndex, device.deviceAddress))
    }

    // A device's state report (light control): address, end point, on/off, level, CT, x/y, the
    // three channels of a wall switch.
    private const val CODE_DEVICE_STATE: Byte = 0x3A
    // A light sensor's reading (ReadLuxCommand): address, channel, state, group, lux, keep time.
    private const val CODE_LUX_READ: Byte = 0x23

    private fun onLuxRead(packet: SwitchStatePacket, connection: GatewayConnection) {
        // The reading is not stored; it is posted with the gateway's database index, and its
        // request was cleared by sequence in onReply.
        EventBus.getDefault().post(IndexedSceneMessage(connection.gatewayDatabaseIndex, packet))
    }

    // A microwave sensor's reading (ReadMicrowaveSensorCommand, keyed by address): the live brightness at 17..18.
    private const val CODE_MICROWAVE_READ: Byte = 0x2B

    private fun onMicrowaveRead(packet: DevicePowerPacket, connection: GatewayConnection) {
        // Unlike the lux reading, the request is also cleared by the parsed packet, which matches
        // a request keyed by address.
        connection.removePending(packet)
        EventBus.getDefault().post(SequencedPacket(connection.gatewayDatabaseIndex, packet))
    }

    /**
     * Hands a device's reported state to the screens: on/off and the switch channels as
     * DeviceHeader (type 0..2 = channel, flags = state), to an open channel panel as
     * DeviceStatusRecord (type = end point, endpoint = on/off; macAddress[6] and [7] are 1 while
     * channel 2 or 3 is on: a level, not 0 or FF), the rest with the packet.
     */
    private fun onDeviceState(packet: EndpointPacket, connection: GatewayConnection) {
        val index = connection.gatewayDatabaseIndex
        val content = packet.params
        EventBus.getDefault().post(DeviceHeader(packet.deviceAddress, 0, index, packet.state))
        // The channel detail needs at least 14 content bytes, params 12 and 13 being channels 2
        // and 3; a shorter report posts only the on/off header and the packet.
        if (content.size >= 14) {
            EventBus.getDefault().post(DeviceHeader(packet.deviceAddress, 1, index, content[12]))
            EventBus.getDefault().post(DeviceHeader(packet.deviceAddress, 2, index, content[13]))
            val record = com.branotro.ilightsinv2.message.DeviceStatusRecord()
            record.address = packet.deviceAddress
            record.type = packet.endPoint
            record.endpoint = packet.state
            // i = 6 and 7 read params 12 and 13: e.g. levels 0x80 and 0xFF give flags 1 and 0.
            for (i in 6..7) record.macAddress[i] = (if (content[i + 6] != 0.toByte() && content[i + 6] != 0xFF.toByte()) 1 else 0).toByte()
            EventBus.getDefault().post(record)
        }
        // IndexedConfigMessage goes out for every report, after the header and detail events.
        EventBus.getDefault().post(IndexedConfigMessage(index, packet))
    }

    /**
     * The device's bindings were cleared: its rows leave BindDeviceTable.
     */
    private fun onBindingsCleared(deviceAddress: ByteArray, endPoint: Byte, connection: GatewayConnection) {
        val database = DatabaseHelperProvider()
        // An unknown (address, end point) clears nothing and posts no reload.
        val device = database.findDeviceByAddress(connection.gatewayDatabaseIndex, deviceAddress, endPoint) ?: return
        database.deleteBindDevice(device.databaseIndex)
        EventBus.getDefault().post(BindListUpdateEvent())
    }

    /**
     * The gateway deleted the device with this number: its row leaves DeviceInfoTable (and the scan
     * results).
     */
    private fun onDeviceDeleted(packet: NumberPacket, connection: GatewayConnection) {
        val application = getApplication2()
        // The scan-result deletes are posted before the rows go, since each event carries a Device
        // read from the table. A number that matches no row posts none, but the delete still runs.
        application.databaseHelper.getDevicesByGateway(connection.gatewayDatabaseIndex)
            .filter { ByteUtils.bytesToShort(it.num) == packet.numberValue }.forEach { EventBus.getDefault().post(DeviceScanDeleteEvent(it)) }
        application.databaseHelper.deleteDeviceInGateway(connection.gatewayDatabaseIndex, packet.numberValue)
        application.restartDeviceListUpdateTask()
    }

    /**
     * The gateway took a new name, colour-temperature range and (when sent) power rating: they are
     * written to the connection's GatewayConfig and its GatewayInfoTable row, and screens reload it.
     */
    private fun onGatewayNamed(request: SetGatewayNamePacket, connection: GatewayConnection) {
        val data = request.packetData
        val gateway = connection.gatewayInfo
        // Every value is taken from the request, not the reply. The power byte exists only when
        // the request is longer than 75 bytes: e.g. a 76-byte request has the power at 74 and its
        // sum at 75, while a 75-byte one ends with the sum at 74 and leaves gatewayType unchanged.
        gateway.params2 = ByteUtils.unsignedByte(data[NAME_REQUEST_RANGE])
        gateway.gatewayName = data.copyOfRange(NAME_REQUEST_RANGE + 1, NAME_REQUEST_RANGE + 25)
        // The power byte follows the name only in the long form (request ends with the sum byte).
        if (data.size > NAME_REQUEST_RANGE + 26) gateway.gatewayType = data[NAME_REQUEST_RANGE + 25]
        // The row is written before GatewayHolder is posted, and the event carries the
        // connection's own GatewayConfig.
        DatabaseHelperProvider().updateGatewayName(gateway)
        EventBus.getDefault().post(GatewayHolder(gateway))
    }

    /**
     * The gateway's PAN id and channel (reply to DeviceListQuery and to SetChannelPacket): kept in
     * its row (wirelessVersion = PAN id, channel) and handed to the screens with the gateway's index.
     */
    private fun onNetwork(packet: NetworkPacket, connection: GatewayConnection) {
        val gateway = connection.gatewayInfo
        // Changing the connection's GatewayConfig in place keeps connection.gatewayInfo and the
        // row written by syncGateway in step.
        gateway.wirelessVersion = packet.wirelessVersion
        DatabaseHelperProvider().syncGateway(gateway)
        EventBus.getDefault().post(IndexedPacketMessage(connection.gatewayDatabaseIndex, packet))
    }

    /** An area written by AreaEditActivity is in the tables (onArea): the home's area list reloads. */
    private fun onAreaSet() {
        EventBus.getDefault().post(AreaListUpdateEvent())
    }

    /**
     * The gateway deleted the replying account's area of this number: its device rows and its row
     * leave AreaDeviceTable and AreaInfoTable, and the home's area list reloads.
     */
    private fun onAreaDeleted(packet: BytePacket, connection: GatewayConnection) {
        val database = DatabaseHelperProvider()
        val gatewayIndex = connection.gatewayDatabaseIndex
        // The area is looked up under this login's account, so a reply for another account's area
        // finds no row and changes nothing.
        val area = database.findAreaByTwoKeys(packet.getValue(), gatewayIndex, connection.accountDatabaseIndex) ?: return
        // Member rows go first, through the area found, then the area row by its number.
        database.deleteAreaByIndex(area)
        database.deleteAreaByNum(area.areaNum, gatewayIndex, connection.accountDatabaseIndex)
        EventBus.getDefault().post(AreaListUpdateEvent())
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
        // Each set type counts down its own connection counter, e.g. expectedCount for device
        // records: with 3 sent, the third reply takes it from 1 to 0 and brings
        // BackupDeviceIsOKEvent. The count drops before the refusal check, so a refusal is counted
        // too.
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
        // A refusal is one content byte (a 14-byte frame) with byte 12 not 0. It posts
        // BackupFailedEvent in place of the stage event, even on the reply that reached 0.
        if (packetData.size - HEADER_AND_SUM == 1 && packetData[12] != 0.toByte()) {
            EventBus.getDefault().post(BackupFailedEvent())
        } else if (event != Unit) {
            EventBus.getDefault().post(event)
        }
        // Returns true for every copy request, refused or not, so onReply stores none of them.
        return true
    }

    /**
     * A set command of the copy got no reply after its last try: the copy fails.
     */
    private fun onBackupTimedOut(connection: GatewayConnection) {
        // Outside a copy the same set types time out with no event.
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
        // The entry count of packet.devices is kept as a byte next to the list.
        gateway.ipNums = packet.devices.size.toByte()
        // readWifiSsid is tried first; the application's wifiSsid is the fallback when it returns
        // null.
        gateway.ssid = application.readWifiSsid() ?: application.wifiSsid
        application.databaseHelper.syncGatewayFull(gateway)
        // The row is read back by MAC so the event carries the stored gateway; if that read finds
        // nothing, the unsaved object is posted.
        val stored = application.databaseHelper.findGatewayByMac(gateway.macAddress) ?: gateway
        EventBus.getDefault().post(GatewayMacHolder(ByteUtils.bytesToSpacedHex(gateway.macAddress)))
        EventBus.getDefault().post(GatewayMessage(stored, ip))
    }

    /**
     * Content length tells acceptance from refusal. Six or more content bytes (a frame of 19 or
     * more) are the gateway time, posted as TimerMessage; fewer are a status byte, posted as
     * ControlMessage. With a null connection, only the event goes out.
     */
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
        // Removed without any event; only onRetryExhausted turns a request into a time-out.
        connection.removePending(packet)
    }

    /**
     * A request that got no reply after its last try: the time-out event carries the request.
     */
    fun onRetryExhausted(connection: GatewayConnection, packet: BasePacket) {
        // Request types not listed here end with no event.
        when (packet) {
            is LoginRequest -> onLoginTimedOut(connection, GroupPacketMessage(packet))
            // A remote connection's requests go wrapped: its login got no answer through the relay (the
            // gateway is offline); any other ends as the local one does.
            is RelayRequest -> if (packet.packet is LoginRequest) onLoginTimedOut(connection, RemoteGatewayOfflineEvent())
                else packet.packet?.let { onRetryExhausted(connection, it) }
            is PasswordChangePacket -> EventBus.getDefault().post(FlagMessage(false))
            is ByteValuePacket -> EventBus.getDefault().post(NetworkAckMessage(packet))
            is SetDeviceOrGroupDataPacket, is SetGroupPacket, is SceneBindPacket, is SetAccountPacket,
            is SetScenePacket, is SetAreaPacket, is TimerSet -> onBackupTimedOut(connection)
            is SecureRequest, is ExtendedSecureRequest, is FirmwareUpdateCommand, is DataChunkCommand, is FirmwareVersionCommand,
            is FirmwareSizePacket, is RebootPacket, is QueryDeviceInfoCommand, is StartFirmwareUpdateCommand,
            is ReadFirmwareBlockCommand, is RebootDeviceCommand -> onOtaTimedOut(packet)
            is com.branotro.ilightsinv2.protocol.sensor.StatusRequest, is com.branotro.ilightsinv2.protocol.sensor.ChallengeRequest -> onLogTimedOut(packet)
        }
    }

    /**
     * The gateway did not answer the login: it leaves the manager, so the screens show it offline,
     * and the login screen is told (a remote gateway is offline).
     */
    private fun onLoginTimedOut(connection: GatewayConnection, event: Any) {
        // Removal from the manager comes before the event, so handlers of the event already see
        // the manager without this gateway.
        GatewayManagerProvider().removeGateway(connection.macAddressBytes)
        EventBus.getDefault().post(event)
    }

    // Groups: a device or group record set (0x14) is answered with the record, a group's
    // member table (0x2A) with the stored page, a record delete (0x16) with its number, the clearing
    // of a group's members (0x2C) with (group number, result), a Groups-cluster add (0x00) or
    // remove (0x03) on a device with the ZCL response (status, group id).
    private const val CODE_SET_GROUP: Byte = 0x2A
    private const val CODE_GROUP_MEMBERS_CLEARED: Byte = 0x2C
    private const val GROUPS_CLUSTER = 0x0004
    /**
     * Values of PacketNumMessage's operation: 2 for a stored group record, 3 for a committed
     * member table.
     */
    private const val GROUP_ADDED = 2      // GroupEditActivity's operation codes, as PacketNumMessage counts
    private const val GROUP_COMMITTED = 3

    /**
     * A record set: stored like a synced record (the scan results take a device's new record); for a
     * group the editor is told (a refusal or an unreadable reply counts as failed).
     */
    private fun onRecordSet(packetData: ByteArray, request: BasePacket?, connection: GatewayConnection) {
        val packet = DeviceInfoPacket3.parse(packetData)
        if (packet != null) {
            onDeviceRecord(packet, connection)
            // The row is read back after onDeviceRecord stored it, so DeviceScanUpdateEvent
            // carries the Device with its databaseIndex.
            DatabaseHelperProvider().findDeviceByAddress(connection.gatewayDatabaseIndex, packet.deviceAddress, packet.endPoint)
                ?.let { EventBus.getDefault().post(DeviceScanUpdateEvent(it)) }
        }
        // A message goes to the group editor when the stored record is a group, or when the reply
        // can't be read and a SetDeviceOrGroupDataPacket was pending. failed is packet == null,
        // and the number falls back to ByteBuffers.twoBytes; a device record from a set posts
        // none.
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
        // An unreadable reply counts only when a SetGroupPacket was pending, and then is a failed
        // commit with type 0. A readable one posts success only on its last page, e.g. once for a
        // 3-page table, after page 3.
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
        var group = false
        // Every row with the number is checked before the delete, since the group flag is read
        // from the rows; the member rows of each matching group go first.
        for (device in database.getDevicesByGateway(connection.gatewayDatabaseIndex)) {
            if (ByteUtils.bytesToShort(device.num) == packet.numberValue && device.isGroup) {
                database.deleteGroupDevices(device.databaseIndex)
                group = true
            }
        }
        database.deleteDeviceInGateway(connection.gatewayDatabaseIndex, packet.numberValue)
        if (group) application.restartGroupListUpdateTask() else application.restartDeviceListUpdateTask()
        // SpareMessage is posted for every record delete, group or device.
        EventBus.getDefault().post(SpareMessage())
    }

    /**
     * A device's answer to a Groups-cluster add (0) or remove (3): the editor counts it, failed
     * when the status is not 0.
     */
    private fun onGroupsClusterReply(packet: ClusterCommandPacket, connection: GatewayConnection) {
        if (ByteUtils.bytesToShort(packet.clusterID) != GROUPS_CLUSTER) return
        connection.removePending(packet)
        // Command 0 (add) maps to operation 0, and any other command, remove being 3, maps to 1.
        // cmdFormat[0] is the ZCL status, and a nonzero value sets the failed flag.
        val operation = if (packet.commandType.toInt() == 0) 0 else 1
        EventBus.getDefault().post(DeviceAddressFlagMessage(packet.cmdFormat[0].toInt() != 0, operation, packet.deviceAddress, packet.endPoint))
    }

    // Firmware updates. The cloud answers SecureRequest (0x30) with ChannelPacket and
    // ExtendedSecureRequest (0x32) with ColorPacket, in 0x15 frames (AbstractGatewayPacket: MAC at
    // 1..6, code at 47, sequence at 50). The gateway's STM32 install (type 1 replies): 0xD2 is
    // acked to start the transfer, each 0xD0 block but the last is answered with ParamPacket2
    // (block count, index of the block wanted), the last with StatePacket (1, 1 = installed). The
    // CC2538 install (0xC0..0xC6) and a device's (0xD0..0xD6, type 4, replies 0x08): the version
    // check and the reboot are answered with the running version, the size or start and each
    // block with the next block wanted, or after the last block with the end report.
    private const val CLOUD_REPLY: Byte = 0x15
    /**
     * onCloudReply needs more than 47 bytes to read this code; the gateway MAC sits at 1..6.
     */
    private const val CLOUD_CODE = 47
    private const val CODE_CLOUD_CHECK: Byte = 0x30
    private const val CODE_CLOUD_READ: Byte = 0x32
    private const val CODE_CC2538_VERSION: Byte = 0xC0.toByte()
    private const val CODE_CC2538_SIZE: Byte = 0xC2.toByte()
    private const val CODE_CC2538_DATA: Byte = 0xC4.toByte()
    private const val CODE_CC2538_REBOOT: Byte = 0xC6.toByte()
    private const val CODE_OTA_D0: Byte = 0xD0.toByte()       // STM32 block (type 1), device image notify (type 4)
    private const val CODE_OTA_D2: Byte = 0xD2.toByte()       // STM32 start (type 1), device image start (type 4)
    private const val CODE_DEVICE_BLOCK: Byte = 0xD4.toByte()
    private const val CODE_DEVICE_REBOOT: Byte = 0xD6.toByte()
    private const val OTA_END_SIZE = 12                      // DeviceInfoResponse content (the end report)
    private const val CHUNK_COUNT = 46                      // DataChunkCommand: flags 45, count 2, number 2

    /** A cloud reply: the request it answers is cleared and the screens get the file's size or a chunk. */
    private fun onCloudReply(packetData: ByteArray) {
        if (packetData.size <= CLOUD_CODE) return
        // A cloud frame for a gateway the manager does not hold is dropped.
        val connection = GatewayManagerProvider().getGateway(packetData.copyOfRange(1, 7)) ?: return
        when (packetData[CLOUD_CODE]) {
            CODE_CLOUD_CHECK -> ChannelPacket.parse(packetData)?.let {
                connection.removePending(it)
                EventBus.getDefault().post(DeviceUpdateFileSizeBackEvent(it))
            }
            CODE_CLOUD_READ -> ColorPacket.parse(packetData)?.let {
                connection.removePending(it)
                EventBus.getDefault().post(DeviceUpdateSizeBackEvent(it))
            }
            // The log size and chunk replies take their own path, which posts only when a pending
            // request matched.
            CODE_LOG_SIZE, CODE_LOG_READ -> onLogReply(packetData, connection)
        }
    }

    /** CC2538 install: the gateway wants the block at a position, or reports the end after the last one. */
    private fun onFirmwareBlockWanted(packetData: ByteArray) {
        // Exactly 12 content bytes (a 25-byte frame) is the end report; any other length asks for
        // a block.
        if (packetData.size - HEADER_AND_SUM == OTA_END_SIZE) {
            DeviceInfoResponse.parse(packetData)?.let { EventBus.getDefault().post(OTACC2530UpdateFinishEvent(it)) }
        } else {
            FirmwareInfoPacket.parse(packetData)?.let { EventBus.getDefault().post(OTACC2538UpdateGetDataEvent(it)) }
        }
    }

    /** STM32 install replies (0x06) and a device's install replies (0x08). */
    private fun onOtaReply(packetData: ByteArray, request: BasePacket?) {
        val bus = EventBus.getDefault()
        // Gateway frames here belong to the gateway's own install. Only 0xD0 and 0xD2 are read, so
        // a 0xD4 or 0xD6 from the gateway posts nothing.
        if (packetData[0] != DEVICE_REPLY) {
            when (packetData[8]) {
                CODE_OTA_D2 -> AckPacket.parse(packetData)?.let { bus.post(OTASTM32RequestEvent(it)) }
                // A 0xD0 reply's layout follows the pending request: the answer to the last
                // DataChunkCommand is the install result, and any other, including one with no
                // matched request, is read as the next block wanted.
                CODE_OTA_D0 -> if (request is DataChunkCommand && isLastChunk(request)) {
                    StatePacket.parse(packetData)?.let { bus.post(MeshAckMessage(it)) }
                } else {
                    ParamPacket2.parse(packetData)?.let { bus.post(OTASTM32FirmwareDataEvent(it)) }
                }
            }
            return
        }
        when (packetData[8]) {
            // Device installs: 0xD0 and 0xD6 carry the running version; 0xD2 and 0xD4 are told
            // apart by length, as in onFirmwareBlockWanted.
            CODE_OTA_D0, CODE_DEVICE_REBOOT -> DeviceVersionResponse.parse(packetData)?.let { bus.post(OTACC2530UpdateRequestEvent(it)) }
            else -> if (packetData.size - HEADER_AND_SUM == OTA_END_SIZE) {
                DeviceInfoResponse.parse(packetData)?.let { bus.post(OTACC2530UpdateFinishEvent(it)) }
            } else {
                FirmwareStartResponse.parse(packetData)?.let { bus.post(OTACC2530UpdateGetDataEvent(it)) }
            }
        }
    }

    /** DataChunkCommand: count 2 and number 2 (from 1); the last block's answer is the install result. */
    private fun isLastChunk(request: DataChunkCommand): Boolean {
        val data = request.packetData
        // The block number (48..49) is compared with the count (46..47): e.g. count 120 and number
        // 120 make the last block, and a number above the count counts as last too.
        return ByteUtils.bytesToShort(data.copyOfRange(CHUNK_COUNT + 2, CHUNK_COUNT + 4)) >=
                ByteUtils.bytesToShort(data.copyOfRange(CHUNK_COUNT, CHUNK_COUNT + 2))
    }

    /** A firmware request got no reply after its last try: its time-out event. */
    private fun onOtaTimedOut(packet: BasePacket) {
        // One event per install. The two cloud requests each have their own; FirmwareUpdateCommand
        // and DataChunkCommand share one; the version, size and reboot requests share another; and
        // the remaining firmware requests fall to CC2530InstallOverTimeEvent.
        EventBus.getDefault().post(when (packet) {
            is SecureRequest -> SensorAckMessage(packet)
            is ExtendedSecureRequest -> SensorDataMessage(packet)
            is FirmwareUpdateCommand, is DataChunkCommand -> OTASTM32InstallOverTimeEvent()
            is FirmwareVersionCommand, is FirmwareSizePacket, is RebootPacket -> CC2538UpdateOverTimeEvent()
            else -> CC2530InstallOverTimeEvent()
        })
    }

    // Bindings and sub-accounts: a binding (0x24, 0x26) is answered in its request's
    // layout, the device and the four targets the gateway keeps for it; an account set (0x30) with
    // the account list, a delete (0x33) with the deleted number, a permission (0x36) with (number,
    // permission).
    private const val CODE_ACCOUNT_DELETED: Byte = 0x33
    private const val CODE_ACCOUNT_PERMISSION: Byte = 0x36
    /**
     * onAccountSet reads the number at 45, the page at 89, the count at 90 and members from 91.
     */
    private const val ACCOUNT_RECORD = 45              // request: header, then number, name 24, password 16, permission, total 2, page, count, members

    /**
     * The targets the gateway keeps for the device: BindDeviceTable follows (slots 1-4 as
     * BindEditActivity reads them); no target clears the device's bindings.
     */
    private fun onBindingsSet(packet: SensorDataPacket, connection: GatewayConnection) {
        val database = DatabaseHelperProvider()
        val gatewayIndex = connection.gatewayDatabaseIndex
        val device = database.findDeviceByAddress(gatewayIndex, packet.deviceAddress, packet.endPoint) ?: return
        // A slot whose address reads 0 is empty and becomes index 0. A slot naming an unknown
        // device also becomes 0, so when every target is unknown the device's bindings are cleared
        // as for an empty reply.
        val targets = listOf(packet.attribute1 to packet.value1, packet.attribute2 to packet.value2,
            packet.attribute3 to packet.value3, packet.attribute4 to packet.value4).map { (address, endPoint) ->
            if (ByteUtils.bytesToShort(address) == 0) 0 else database.findDeviceByAddress(gatewayIndex, address, endPoint)?.databaseIndex ?: 0
        }
        if (targets.all { it == 0 }) return onBindingsCleared(packet.deviceAddress, packet.endPoint, connection)
        // The four row indexes go in slot order, with 0 marking an empty slot.
        database.saveBindDevice(device.databaseIndex, gatewayIndex, 0, 0, targets[0], targets[1], targets[2], targets[3])
        EventBus.getDefault().post(BindListUpdateEvent())
    }

    /**
     * The gateway took a sub-account's devices: AccountDeviceTable follows the request's list (the
     * first page replaces it).
     */
    private fun onAccountSet(request: SetAccountPacket, connection: GatewayConnection) {
        val data = request.packetData
        // At least 92 bytes are needed: fields up to the count at 90, plus the sum byte; a shorter
        // request leaves AccountDeviceTable alone.
        if (data.size < ACCOUNT_RECORD + 46 + 1) return
        val database = DatabaseHelperProvider()
        val gatewayIndex = connection.gatewayDatabaseIndex
        // The account is found by the number in the request; if onAccounts has not made its row,
        // the page is dropped.
        val account = database.getAccountByNum(gatewayIndex, connection.accountName, data[ACCOUNT_RECORD]) ?: return
        // The page byte's top bit is masked off: e.g. 0x81 counts as page 1 and clears the
        // account's devices first, while 0x02 appends.
        if ((data[ACCOUNT_RECORD + 44].toInt() and 0x7F) <= 1) database.deleteAccountDevices(account)
        for (i in 0 until (data[ACCOUNT_RECORD + 45].toInt() and 0xFF)) {
            val o = ACCOUNT_RECORD + 46 + 3 * i
            // Members are 3 bytes (address 2, end point), and none may reach the sum byte. E.g.
            // count 5 in a 100-byte request reads the members at 91 and 94 and stops at 97, since
            // 100 > 99.
            if (o + 3 > data.size - 1) break
            val device = database.findDeviceByAddress(gatewayIndex, data.copyOfRange(o, o + 2), data[o + 2]) ?: continue
            database.addAccountDeviceBinding(account.databaseIndex, gatewayIndex, device.databaseIndex)
        }
    }

    /** The accounts' passwords in the list are kept by name, for an edit that keeps the password. */
    private fun onAccountPasswords(packet: SceneListPacket, connection: GatewayConnection) {
        // item.extra is the password and item.payload the name; every account on the page is kept,
        // this login's own included.
        for (item in packet.parse()) connection.setPasswordFor(item.payload, item.extra)
    }

    /** The gateway deleted the account with this number: its rows leave the account tables. */
    private fun onAccountDeleted(packet: BytePacket, connection: GatewayConnection) {
        val database = DatabaseHelperProvider()
        val gatewayIndex = connection.gatewayDatabaseIndex
        // Device bindings are removed first, because the lookup needs the account row that
        // deleteAccountByNum then removes.
        database.getAccountByNum(gatewayIndex, connection.accountName, packet.getValue())?.let { database.deleteAccountDevices(it) }
        database.deleteAccountByNum(packet.getValue(), gatewayIndex)
        EventBus.getDefault().post(AccountListUpdateEvent())
    }

    /**
     * mode carries the account number and value its permission; the row is changed by number and
     * the account list reloads.
     */
    private fun onAccountPermission(packet: BytePairPacket, connection: GatewayConnection) {
        DatabaseHelperProvider().setAccountPermission(connection.gatewayDatabaseIndex, packet.mode, packet.value)
        EventBus.getDefault().post(AccountListUpdateEvent())
    }

    /** Another account's new password (changed by Admin): kept for that account's name. */
    private fun onSubAccountPassword(accountNum: Byte, newPassword: ByteArray, connection: GatewayConnection) {
        // An account number with no row keeps nothing.
        val account = DatabaseHelperProvider().getAccountByNum(connection.gatewayDatabaseIndex, connection.accountName, accountNum) ?: return
        connection.setPasswordFor(account.name, newPassword)
    }

    // Energy report: a gateway's log database read from the cloud. StatusRequest (0x40) is
    // answered with its size (HeaderPacket: 4 bytes BE), ChallengeRequest (0x42, offset 4 + length 2)
    // with a chunk (ContentPacket: offset 4, length 2, bytes), both in 0x15 frames.
    private const val CODE_LOG_SIZE: Byte = 0x40
    private const val CODE_LOG_READ: Byte = 0x42

    private fun onLogReply(packetData: ByteArray, connection: GatewayConnection) {
        // The cloud code at 47 picks the layout: 0x40 is the size, 0x42 a chunk.
        val packet = if (packetData[CLOUD_CODE] == CODE_LOG_SIZE) com.branotro.ilightsinv2.packets.HeaderPacket.parse(packetData)
            else com.branotro.ilightsinv2.packets.ContentPacket.parse(packetData)
        // Unlike most replies, nothing is posted unless removePending found the request this reply
        // answers.
        if (packet == null || connection.removePending(packet) == null) return
        EventBus.getDefault().post(when (packet) {
            is com.branotro.ilightsinv2.packets.HeaderPacket -> com.branotro.ilightsinv2.message.LightStatusMessage(packet)
            else -> com.branotro.ilightsinv2.message.LightAckMessage(packet as com.branotro.ilightsinv2.packets.ContentPacket)
        })
    }

    /** The log's size or a chunk got no reply after the last try. */
    private fun onLogTimedOut(packet: BasePacket) {
        // The event type follows the request: StatusRequest gets the size event, and any other
        // request here (ChallengeRequest) gets the chunk event.
        EventBus.getDefault().post(when (packet) {
            is com.branotro.ilightsinv2.protocol.sensor.StatusRequest -> com.branotro.ilightsinv2.message.SensorConfigMessage(packet)
            else -> com.branotro.ilightsinv2.message.SensorStateMessage(packet as com.branotro.ilightsinv2.protocol.sensor.ChallengeRequest)
        })
    }

    /**
     * A scene record (number, name, entries): its SceneInfoTable row is added or renamed and its
     * SceneDeviceTable rows are replaced by the entries; a device entry needs a known (address,
     * end point), a timer entry (active 2) carries its timer number in state byte 2.
     */
    private fun onScene(packet: com.branotro.ilightsinv2.packet.SceneDataPacket, connection: GatewayConnection) {
        val database = DatabaseHelperProvider()
        val gatewayIndex = connection.gatewayDatabaseIndex
        val accountIndex = connection.accountDatabaseIndex
        val num = packet.flag
        // Scenes are keyed by (gateway, account, number): a known number is renamed and a new one
        // inserted, then the scene is read back for its databaseIndex.
        if (database.hasScene(gatewayIndex, accountIndex, num)) {
            database.updateSceneName(gatewayIndex, accountIndex, num, packet.sceneName)
        } else {
            val scene = com.branotro.ilightsinv2.device.Scene()
            scene.num = num
            scene.name = packet.sceneName
            scene.gatewayID = gatewayIndex
            scene.accountDatabaseIndex = accountIndex
            database.insertSceneDevice(scene)
        }
        val stored = database.getSceneListByGateway(gatewayIndex, accountIndex).firstOrNull { it.num == num } ?: return
        // Every record replaces all of the scene's rows, so a scene record has to carry its whole
        // entry list.
        database.deleteSceneDevices(stored)
        for (entry in packet.entries) {
            // A timer entry stores device index 0 and skips the lookup; a device entry whose
            // (address, end point) is unknown is skipped.
            val deviceIndex = if (entry.sceneActiveState.toInt() == com.branotro.ilightsinv2.g.message.SceneDevice.SCENE_ACTIVE_TIME_TYPE) 0
                else database.findDeviceByAddress(gatewayIndex, entry.deviceAddress, entry.endPoint)?.databaseIndex ?: continue
            database.addSceneState(stored.databaseIndex, deviceIndex, entry.sceneActiveState, entry.sceneState)
        }
        EventBus.getDefault().post(com.branotro.ilightsinv2.message.SceneTimerListUpdateEvent())
    }

    /** The gateway deleted the replying account's scene of this number: its rows leave the tables. */
    private fun onSceneDeleted(packet: BytePacket, connection: GatewayConnection) {
        val database = DatabaseHelperProvider()
        val gatewayIndex = connection.gatewayDatabaseIndex
        val accountIndex = connection.accountDatabaseIndex
        // Device rows go before the scene row, found by number under this login's account.
        database.getSceneListByGateway(gatewayIndex, accountIndex).firstOrNull { it.num == packet.getValue() }?.let { database.deleteSceneDevices(it) }
        database.deleteSceneByNum(packet.getValue(), gatewayIndex, accountIndex)
        EventBus.getDefault().post(com.branotro.ilightsinv2.message.SceneTimerListUpdateEvent())
    }

    /**
     * One page of a timer record. TimerPacket names the header bytes after 25 by another layout;
     * TimerSet writes them as repeat type, repeat cycle, start h/m, end h/m, total, page. The
     * ScheduleInfoTable row is added or updated (with the enable flag); page 1 replaces its
     * ScheduleDeviceTable rows, each entry (address, end point, start state, end state) of a
     * known device is added.
     */
    private fun onTimer(packet: com.branotro.ilightsinv2.packet.TimerPacket, connection: GatewayConnection) {
        val database = DatabaseHelperProvider()
        val gatewayIndex = connection.gatewayDatabaseIndex
        val accountIndex = connection.accountDatabaseIndex
        val timer = com.branotro.ilightsinv2.device.Timer2()
        timer.num = packet.mode
        timer.name = packet.timerName
        timer.timerPower = packet.status
        timer.repeatType = packet.startHour
        timer.repeatCycle = packet.startMinute
        timer.startHour = packet.endHour
        timer.startMinute = packet.endMinute
        timer.endHour = packet.weekdays
        timer.endMinute = packet.enabled
        timer.gatewayIndex = gatewayIndex
        timer.accountIndex = accountIndex
        // An existing timer is updated and then its power written separately; a new one is
        // inserted with timerPower in the object.
        if (database.hasTimer(gatewayIndex, accountIndex, timer.num)) {
            database.updateTimer(timer)
            database.setTimerPower(gatewayIndex, accountIndex, timer.num, timer.timerPower)
        } else {
            database.insertTimer(timer)
        }
        // The row is read back by number and gateway for its databaseIndex; without it, no entries
        // are stored.
        val stored = database.getScheduleByIndex(timer.num.toInt(), gatewayIndex) ?: return
        // decodedRepeatMask acts as the page: 0 or 1 clears the timer's devices before adding, so
        // pages 1 and 2 together keep both pages' entries.
        if (packet.decodedRepeatMask <= 1) database.deleteScheduleDevice(stored)
        for (entry in packet.entries) {
            val device = database.findDeviceByAddress(gatewayIndex, entry.deviceAddress, entry.deviceEndPoint) ?: continue
            database.addScheduleDevice(stored.databaseIndex, device.databaseIndex, entry.reachState, entry.finishState)
        }
        EventBus.getDefault().post(com.branotro.ilightsinv2.message.SceneTimerListUpdateEvent())
    }

    /** The gateway deleted the replying account's timer of this number: its rows leave the tables. */
    private fun onTimerDeleted(packet: BytePacket, connection: GatewayConnection) {
        val database = DatabaseHelperProvider()
        val gatewayIndex = connection.gatewayDatabaseIndex
        // Device rows go first, found by number and gateway, then the timer row under this login's
        // account.
        database.getScheduleByIndex(packet.getValue().toInt(), gatewayIndex)?.let { database.deleteScheduleDevice(it) }
        database.deleteSceneTimers(packet.getValue(), gatewayIndex, connection.accountDatabaseIndex)
        EventBus.getDefault().post(com.branotro.ilightsinv2.message.SceneTimerListUpdateEvent())
    }
}

/**
 * Supplies the application instance on demand rather than holding it.
 */
private object ApplicationProvider : () -> MyApplication {
    override fun invoke() = MyApplication.getInstance()

}

/**
 * Looks up the database helper through PacketHandleHelper on every call.
 */
private object DatabaseHelperProvider : () -> DatabaseHelper {
    /**
     * invoke() returns the DatabaseHelper of the application fetched at that moment.
     */
    override fun invoke() = PacketHandleHelper.getApplication2().databaseHelper

}

/**
 * Supplies the GatewayManager singleton each time it is invoked.
 */
private object GatewayManagerProvider : () -> GatewayManager {
    /**
     * GatewayManager.getInstance() is called on each invoke; handleReceivedPacket, onCloudReply
     * and onLoginTimedOut reach the manager this way.
     */
    override fun invoke() = GatewayManager.getInstance()

}
