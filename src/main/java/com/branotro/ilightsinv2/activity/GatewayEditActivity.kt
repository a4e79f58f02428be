/*
 * Shows one gateway's details and lets the user rename it, set its power, temperature range,
 * channel and broadcast mode, delete or copy it, and update the firmware of its STM32 and CC2538
 * chips. onCreate reads the GatewayConfig extra, fills the views, wires the buttons and starts the
 * remote server. A firmware update for each chip follows a state number: a button press sends the
 * request that fits the current state, and the EventBus handlers below read the gateway's replies,
 * move the state on and recolour the button. Each chip has its own size, version, offset, local
 * file and set of received chunks. The CRC field is shared by both chips.
 */
package com.branotro.ilightsinv2.activity

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.base.BaseToolbarActivity
import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.device.GatewayConfig
import com.branotro.ilightsinv2.dialog.PanelEventListener
import com.branotro.ilightsinv2.dialog.PanelLifecycle
import com.branotro.ilightsinv2.dialog.ValueListener
import com.branotro.ilightsinv2.message.CC2538UpdateOverTimeEvent
import com.branotro.ilightsinv2.message.DeviceUpdateFileSizeBackEvent
import com.branotro.ilightsinv2.message.DeviceUpdateSizeBackEvent
import com.branotro.ilightsinv2.message.GatewayDeletedEvent
import com.branotro.ilightsinv2.message.GatewayHolder
import com.branotro.ilightsinv2.message.IndexedPacketMessage
import com.branotro.ilightsinv2.message.MeshAckMessage
import com.branotro.ilightsinv2.message.OTACC2530UpdateFinishEvent
import com.branotro.ilightsinv2.message.OTACC2538UpdateGetDataEvent
import com.branotro.ilightsinv2.message.OTACC2538UpdateRequestEvent
import com.branotro.ilightsinv2.message.OTASTM32FirmwareDataEvent
import com.branotro.ilightsinv2.message.OTASTM32InstallOverTimeEvent
import com.branotro.ilightsinv2.message.OTASTM32RequestEvent
import com.branotro.ilightsinv2.message.SensorAckMessage
import com.branotro.ilightsinv2.message.SensorDataMessage
import com.branotro.ilightsinv2.command.CommandPacket
import com.branotro.ilightsinv2.command.FirmwareDataPacket
import com.branotro.ilightsinv2.command.FirmwareSizePacket
import com.branotro.ilightsinv2.command.FirmwareVersionPacket
import com.branotro.ilightsinv2.command.RebootPacket
import com.branotro.ilightsinv2.command2.DataChunkCommand
import com.branotro.ilightsinv2.command2.DeviceInfoRequest
import com.branotro.ilightsinv2.command2.DeviceListQuery
import com.branotro.ilightsinv2.command2.FirmwareUpdateCommand
import com.branotro.ilightsinv2.command2.QueryStatusPacket
import com.branotro.ilightsinv2.command2.SetChannelPacket
import com.branotro.ilightsinv2.command2.SetGatewayNamePacket
import com.branotro.ilightsinv2.command2.StateQuery
import com.branotro.ilightsinv2.g.constants.ResponseConstants
import com.branotro.ilightsinv2.g.constants.StatusConstants
import com.branotro.ilightsinv2.protocol.sensor.ExtendedSecureRequest
import com.branotro.ilightsinv2.protocol.sensor.SecureRequest
import com.branotro.ilightsinv2.util.ByteBuffers
import com.branotro.ilightsinv2.util.ByteUtils
import com.branotro.ilightsinv2.util.DatabaseFileManager
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.InetAddress
import java.util.Arrays

class GatewayEditActivity : BaseToolbarActivity() {
    private lateinit var gateway: GatewayConfig
    /**
     * Per-chip update state. The update click listener branches on 0 (send a verification
     * request), 3/5/6 (start the download) and 7/9 (offer the file to the gateway). The handlers
     * set 3 (newer version found), 4 (download running), 7 (file complete), 8 (gateway reading
     * data), 9 (timed out, try again) and 10 (finished).
     */
    private var stm32UpdateState = 0
    private var cc2538UpdateState = 0
    /**
     * Total firmware length in bytes, taken from the file-size reply. It decides when a download
     * is complete and how many 128-byte STM32 chunks exist.
     */
    private var stm32Size = 0
    private var cc2538Size = 0
    /**
     * Version bytes of the firmware offered for download. They hold the encoding of 0 until a
     * file-size reply arrives.
     */
    private var stm32Version = ByteUtils.intToBytesLittleEndian(0)
    private var cc2538Version = ByteUtils.intToBytesLittleEndian(0)
    /**
     * Passed in the argument slot that later chunk requests fill with the byte offset already
     * received. Since nothing reassigns it, the first request of a download asks for data from the
     * encoding of 0.
     */
    private var stm32Crc = ByteUtils.intToBytesLittleEndian(0)
    private var cc2538Crc = ByteUtils.intToBytesLittleEndian(0)
    /**
     * Start offsets of the chunks already written to the file, used to drop repeated replies.
     * Cleared each time a download starts.
     */
    private val stm32PacketSet = HashSet<Int>()
    private val cc2538PacketSet = HashSet<Int>()
    /**
     * Checked before a chunk reply is handled; when true, the reply for that chip is dropped.
     */
    private var stm32Done = false
    private var cc2538Done = false
    private lateinit var fileManager: DatabaseFileManager
    /**
     * Local firmware files returned by DatabaseFileManager.createDeviceFile. Downloaded chunks are
     * appended to them, and they are read back when the gateway asks for data.
     */
    private var stm32File:File?=null
    private var cc2538File:File?=null
    private val permissionRequestCode = 1
    /**
     * CRC from the most recent reply of either chip. It is sent with every download request, so
     * whichever chip's reply came last sets the value.
     */
    private var firmwareCrc = ByteBuffers.fourBytes
    private var broadcastOn = false
    /**
     * 128 does not fit a signed byte, so this is stored as -128. ByteUtils.unsignedByte turns it
     * back into 128, the STM32 chunk length.
     */
    private val packetSize: Byte = 128.toByte()
    private lateinit var gatewayConnection: GatewayConnection
    /**
     * 判断是否修改过组名
     */
    private var groupNameChanged = false
    /**
     * 判断是否输入组名超过规定长度
     */
    private var nameTooLong = false
    /**
     * Channel and PAN ID from the last matching channel reply.
     */
    private var channel = 0
    private var panId = 0
    /**
     * True when the database lists at least one real device for this gateway. In that case the
     * channel picker stays hidden.
     */
    private var hasDevices = false
    /**
     * Set when the STM32 version is 20 or higher. Save then also validates and sends the power
     * field.
     */
    private var supportsPowerSetting = false
    /**
     * Name text as shown right after binding, used to tell whether the user really renamed the
     * gateway.
     */
    private var originalName = ""

    /**
     * Chooses the remote host. An empty or zero-led ip1 uses the default address. An ip1 string
     * equal to one of the two accepted addresses is used as given. Anything else falls back to the
     * default, so only two hosts are ever possible. The server started here is stopped in
     * onDestroy.
     */
    private fun connectToGateway() {
        val host = when {
            gateway.ip1.isEmpty() || (gateway.ip1[0] == 0.toByte()) -> "203.0.113.10"
            ByteUtils.bytesToStringWithoutNul(gateway.ip1).let {
                it == "203.0.113.10" || it == "203.0.113.20"
            } -> ByteUtils.bytesToStringWithoutNul(gateway.ip1)
            else -> "203.0.113.10"
        }
        manager2.startRemoteServer(InetAddress.getByName(host), gateway.port)
    }

    private fun readGatewayExtra() {
        // The extra must be a GatewayConfig; any other value or a missing extra ends the activity.
        val intent = intent.getSerializableExtra("Gateway")
        if (intent !is GatewayConfig) {
            logMessage("没有传递Gateway进来")
            finish()
        } else {
            gateway = intent
        }
        // gatewayConnection is lateinit and is assigned only when manager2 already has a
        // connection for this MAC address.
        manager2.getGateway(gateway.macAddress)?.let { gatewayConnection = it }
    }

    private fun setTitleFromResource() {
        setTitle(R.string.title_activity_gateway_edit)
    }

    /**
     * Fills every view from gateway and shows or hides sections by firmware version and connection
     * type. onNotifyGatewayUpdate calls it again after a reload from the database.
     */
    private fun bindGatewayViews() {
        // The text is set before the TextWatcher is attached, so filling in the stored name does
        // not count as a user edit.
        findViewById<EditText>(R.id.groupEditName).setText(
                ByteUtils.trimNul(ByteUtils.bytesToString(gateway.gatewayName))
        )
        findViewById<EditText>(R.id.groupEditName).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // The limit is 24 UTF-8 bytes, not 24 characters. Eight three-byte CJK characters
                // make 24 bytes and pass; nine make 27 and block Save.
                nameTooLong = s.toString().toByteArray(Charsets.UTF_8).size > 24
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                if (!groupNameChanged) {
                    groupNameChanged = true
                }
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        // Read after setText so that the comparison in hasNameChanged uses the name as displayed,
        // with NULs trimmed.
        originalName = findViewById<EditText>(R.id.groupEditName).text.toString()
        findViewById<TextView>(R.id.gatewayEditStm32Version).text =
                ByteUtils.bytesToSpacedHex(gateway.stm32Version)
        findViewById<TextView>(R.id.gatewayEditCC2530Version).text =
                ByteUtils.bytesToSpacedHex(gateway.cc2538Version)
        findViewById<TextView>(R.id.gatewayEditWirelessVersion).text =
                ByteUtils.bytesToSpacedHex(gateway.wirelessVersion)
        findViewById<TextView>(R.id.gatewayEditBluetoothVersion).text =
                ByteUtils.bytesToSpacedHex(gateway.bluetoothVersion)
        findViewById<TextView>(R.id.gatewayEditIPAddress).text = gateway.ipAddress
        findViewById<TextView>(R.id.gatewayEditPort).text = gateway.localPort.toString()
        findViewById<TextView>(R.id.gatewayEditMacAddress).text =
                ByteUtils.bytesToSpacedHex(gateway.macAddress)
        // Big-endian STM32 version. At 9 or below the test button is hidden; at 20 or above the
        // power field appears.
        val stm32VersionInt = ByteUtils.bytesToIntBigEndian(gateway.stm32Version)
        val gatewayPanid = gateway.gatewayPanid
        val gatewayChannel = gateway.gatewayChannel

        if (stm32VersionInt <= 9) {
            findViewById<Button>(R.id.gatewayEditTest).visibility = View.GONE
            findViewById<Button>(R.id.gatewayEditTest).isClickable = false
        }

        if (stm32VersionInt >= 20) {
            supportsPowerSetting = true
            findViewById<FrameLayout>(R.id.gatewaySetDevicePowerLayout).visibility = View.VISIBLE
            // The power field shows gatewayType as an unsigned byte times 10. For example, byte 25
            // is shown as 250.
            findViewById<EditText>(R.id.gatewaySetDevicePowerEd).setText(
                    (ByteUtils.unsignedByte(gateway.gatewayType) * 10).toString())
        }

        // For a local connection, the switch section appears only when bluetoothVersion is
        // non-zero, and its on/off label comes from wirelessVersion[3]. For a remote or unknown
        // gateway, the update, save, IP and temperature controls are hidden. An unknown gateway
        // also loses test and broadcast, gains delete, and gets the copy button when both PAN ID
        // and channel are set.
        manager2.getGateway(gateway.macAddress).let { thisGateway ->
            if ((thisGateway != null) && (!thisGateway.isRemote)) {
                if (ByteUtils.bytesToIntLittleEndian(gateway.bluetoothVersion) > 0) {
                    findViewById<FrameLayout>(R.id.gatewayEleLayout).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.gatewayEleStateText).setText(
                            if (gateway.wirelessVersion[3] == 1.toByte()) {
                                getString(R.string.gateway_ele_on)
                            } else {
                                getString(R.string.gateway_ele_off)
                            }
                    )
                }
            } else {
                if (thisGateway == null) {
                    if ((gatewayPanid > 0) and (gatewayChannel > 0)) {
                        findViewById<Button>(R.id.gatewayDataCopy).visibility = View.VISIBLE
                    }
                    findViewById<Button>(R.id.gatewayEditTest).visibility = View.GONE
                    findViewById<Button>(R.id.gatewayEditBroadOnOff).visibility = View.GONE
                    findViewById<Button>(R.id.gatewayEditDelete).visibility = View.VISIBLE
                }

                findViewById<Button>(R.id.gatewaySTM32Update).visibility = View.GONE
                findViewById<Button>(R.id.gatewayEditCC2538Update).visibility = View.GONE
                findViewById<Button>(R.id.gatewayEditSave).visibility = View.GONE
                findViewById<FrameLayout>(R.id.ipaddresslayout).visibility = View.GONE
                findViewById<FrameLayout>(R.id.gatewayTemperatureRangeLayout).visibility = View.GONE
            }
        }

        findViewById<TextView>(R.id.gatewayPanId).text = gateway.gatewayPanid.toString()
        // params2 indexes temperatureRange. Values outside 0..6 fall back to the first entry; for
        // example, 5 shows "2200k-6500k" and 9 shows "2700k-6500k".
        val rangeIndex = gateway.params2
        if (rangeIndex in 0..6) {
            findViewById<TextView>(R.id.gatewayTemperatureRange).text = temperatureRange[rangeIndex]
        } else {
            findViewById<TextView>(R.id.gatewayTemperatureRange).text = temperatureRange[0]
        }
    }

    /**
     * True only if the user touched the field and the text now differs from originalName. Typing
     * and then restoring the old name gives false, which skips the duplicate-name check.
     */
    private fun hasNameChanged() =
            if (groupNameChanged) {
                originalName != findViewById<EditText>(R.id.groupEditName).text.toString()
            } else {
                false
            }

    /**
     * Maps a factory ID to 1 (codeOne, handled as STM32), 2 (codeTwo, handled as CC2538) or 0.
     * Callers return on 0.
     */
    private fun getFirmwareType(t: ByteArray) = when {
        Arrays.equals(t, ResponseConstants.codeOne) -> 1
        Arrays.equals(t, ResponseConstants.codeTwo) -> 2
        else -> 0
    }

    /**
     * The button offers the opposite action: while broadcastOn is true it reads "off".
     */
    private fun updateBroadcastButtonText() {
        if (broadcastOn) {
            findViewById<Button>(R.id.gatewayEditBroadOnOff).text = getString(R.string.title_activity_broadcast_off)
        } else {
            findViewById<Button>(R.id.gatewayEditBroadOnOff).text = getString(R.string.title_activity_broadcast_on)
        }
    }

    /**
     * Wires every button. It first asks a local gateway whose CC2538 version is above 3 for its
     * device list, and scans the database to set hasDevices.
     */
    private fun setupButtons() {
        if (ByteUtils.bytesToIntBigEndian(gateway.cc2538Version) > 3) {
            manager2.getGateway(gateway.macAddress).also {
                if ((it != null) && (!it.isRemote)) {
                    gatewayConnection.sendPacket(DeviceListQuery.create(gatewayConnection))
                }
            }
        }

        database.getDevicesWithEndpoint(gateway.databaseIndex).let {
            if (it.isNotEmpty()) {
                it.forEach { device ->
                    if (device.isDevice()) hasDevices = true
                }
            }
        }
        // Save runs its checks in this order: name too long, name empty, no connection, name
        // already used (only when it changed), and then, if power is supported, a power value that
        // is present, within 10..2550 and a multiple of 10. The first failing check shows a toast
        // and stops.
        findViewById<Button>(R.id.gatewayEditSave).setOnClickListener {
            if (nameTooLong) {
                showToastByResOnUi(R.string.group_long_name)
                return@setOnClickListener
            }
            val newName = ByteUtils.trimNul(findViewById<EditText>(R.id.groupEditName).text.toString())
            if ("" == newName) {
                showToastByResOnUi(R.string.please_input_group_name)
                return@setOnClickListener
            }
            val gatewaySend = manager2.getGateway(gateway.macAddress) ?: run {
                showToastByResOnUi(R.string.select_gateway_first)
                return@setOnClickListener
            }
            val newNameArray = ByteUtils.stringToBytes(newName, 24)
            if (hasNameChanged() && database.hasGatewayName(newNameArray)) {
                runOnUiThread { showToastByResOnUi(R.string.please_input_other_group_name) }
            } else {
                if (supportsPowerSetting) {
                    if (TextUtils.isEmpty(findViewById<EditText>(R.id.gatewaySetDevicePowerEd).text.toString())) {
                        updateToastShort(String.format(getString(R.string.rangeMustBetween), 10, 2550))
                        return@setOnClickListener
                    }
                    // toInt throws on text that is not a number. The range and step checks only
                    // cover numeric input.
                    val power = findViewById<EditText>(R.id.gatewaySetDevicePowerEd).text.toString().toInt()
                    if (!ByteUtils.isInRange(power, 10, 2550)) {
                        updateToastShort(String.format(getString(R.string.rangeMustBetween), 10, 2550))
                        return@setOnClickListener
                    }
                    if (power % 10 != 0) {
                        updateToastShort(getString(R.string.tipsForDevicePowerSet))
                        return@setOnClickListener
                    }
                    // Power is sent in steps of 10. For example, 250 is sent as 25 and 2550 as
                    // 255, which toByte stores as -1 (0xFF on the wire).
                    gatewaySend.sendPacket(
                            SetGatewayNamePacket.create(
                                    gatewaySend, gateway.params2.toByte(), ByteUtils.stringToBytes(newName, 24), (power / 10).toByte()
                            )
                    )
                } else {
                    // Gateways without power support get the longer packet form, still carrying
                    // params2 and the 24-byte name.
                    gatewaySend.sendPacket(
                            SetGatewayNamePacket.create(
                                    gatewaySend, 1.toByte(), 0, 0, 0,
                                    gateway.params2.toByte(), ByteUtils.stringToBytes(newName, 24)
                            )
                    )
                }
                finish()
            }
        }

        // Shared by both update buttons. The pressed button's id selects the chip's factory ID,
        // firmware ID, key (2 for STM32, 1 for CC2538), version, offset and state. The state then
        // decides which request goes out.
        val buttonClick = View.OnClickListener {
            // Storage permission is needed because firmware files are written to and read from
            // local storage. Without it the press only asks for permission.
            if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showMessageDialog(getString(R.string.requireStrogePermission), object : PanelLifecycle() {
                    override fun onClose() {
                        try {
                            requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, permissionRequestCode)
                        } catch (e: Exception) {
                        }
                    }
                })
            } else {
                val buttonClick = it as Button
                val isStm = buttonClick.id == R.id.gatewaySTM32Update
                val factoryID = if (isStm) ResponseConstants.codeOne else ResponseConstants.codeTwo
                val firmwareID = if (isStm) StatusConstants.stateCodeOne else StatusConstants.stateCodeTwo
                val key = if (isStm) 2.toByte() else 1.toByte()
                val version = if (isStm) stm32Version else cc2538Version
                val crc = if (isStm) stm32Crc else cc2538Crc
                val state = if (isStm) stm32UpdateState else cc2538UpdateState
                when (state) {
                    0 -> {
                        // For CC2538, an even gateway CC2538 version switches the firmware ID to
                        // stateCodeThree. For example, version 4 uses stateCodeThree and version 5
                        // uses stateCodeTwo. The same rule is applied wherever CC2538 files or
                        // requests are built.
                        val fID = if (isStm || (ByteUtils.bytesToIntBigEndian(gateway.cc2538Version) % 2 != 0)) firmwareID else StatusConstants.stateCodeThree
                        gatewayConnection.sendOta(
                                SecureRequest.create(
                                        gatewayConnection, gatewayConnection.macAddressBytes, factoryID, fID, key
                                )
                        )
                        setGrayButtonRes(buttonClick, R.string.verification_in_progress)
                    }
                    // The file is complete (7) or a previous install timed out (9). STM32
                    // announces version, CRC and big-endian size in one command. CC2538 sends a
                    // version packet with byte-reversed IDs and version, and the gateway then
                    // reports its own version through onOTACC2538UpdateRequestEvent.
                    9, 7 -> {
                        if (isStm) {
                            gatewayConnection.sendPacket(
                                    FirmwareUpdateCommand.create(gatewayConnection, true,
                                            stm32Version, firmwareCrc, ByteUtils.intToBytesBigEndian(stm32Size),
                                            ResponseConstants.codeOne, StatusConstants.stateCodeOne)
                            )
                        } else {
                            gatewayConnection.sendPacket(FirmwareVersionPacket.createFirmwareVersion(gatewayConnection,
                                    ByteUtils.reverseBytes2(factoryID), ByteUtils.reverseBytes2(firmwareID),
                                    ByteUtils.reverseBytes4(cc2538Version)))
                        }
                        setGrayButtonRes(buttonClick, R.string.dialog_require_url)
                    }
                    3, 5, 6 -> {
                        setRedButton(buttonClick, getString(R.string.zeroPercent))
                        val fID = if (!isStm && (ByteUtils.bytesToIntBigEndian(gateway.cc2538Version) % 2 == 0)) {
                            StatusConstants.stateCodeThree
                        } else {
                            firmwareID
                        }
                        // Requests the first chunk, using the chip's offset field and the
                        // application's current encryptKey. Setting state 4 and clearing the chunk
                        // set keeps offsets from an earlier attempt from being dropped as
                        // duplicates.
                        gatewayConnection.sendOta(
                                ExtendedSecureRequest.create(gatewayConnection, gateway.macAddress,
                                        factoryID, fID, key, version, firmwareCrc, crc, myApplication.encryptKey!!)
                        )
                        if (isStm) {
                            stm32UpdateState = 4
                            stm32PacketSet.clear()
                        } else {
                            cc2538UpdateState = 4
                            cc2538PacketSet.clear()
                        }
                    }
                }
            }
        }
        findViewById<Button>(R.id.gatewaySTM32Update).setOnClickListener(buttonClick)
        findViewById<Button>(R.id.gatewayEditCC2538Update).setOnClickListener(buttonClick)
        // After confirmation, removes the gateway from manager2 and the database, and announces
        // the removal through GatewayDeletedEvent before closing.
        findViewById<Button>(R.id.gatewayEditDelete).setOnClickListener {
            showMessageDialog(getString(R.string.areYouSureToDeleteGateway), object : PanelLifecycle() {
                override fun onClose() {
                    manager2.removeGateway(gateway.macAddress)
                    database.deleteGateway(gateway)
                    postEvent(GatewayDeletedEvent())
                    finish()
                }
            })
        }

        findViewById<Button>(R.id.gatewayEditTest).setOnClickListener {
            gatewayConnection.sendPacket(QueryStatusPacket.create(gatewayConnection))
        }

        // The picker offers channels 11..26. The chosen text is parsed and sent with a two-byte
        // zero field.
        findViewById<Button>(R.id.gatewaySelectChannel).setOnClickListener {
            showStringPickerDialog("", channelValue, object : PanelEventListener() {
                override fun onMessage(msg: String) {
                    super.onMessage(msg)
                    gatewayConnection.sendPacket(SetChannelPacket.create(gatewayConnection,
                            msg.toInt(), byteArrayOf(0, 0)))
                }
            })
        }

        // broadcastOn flips as soon as the command is sent, without waiting for a reply, and the
        // label follows the local flag.
        findViewById<Button>(R.id.gatewayEditBroadOnOff).setOnClickListener {
            gatewayConnection.sendPacket(CommandPacket.createCommand(gatewayConnection,
                    byteArrayOf(-1, -3), -1, byteArrayOf(0, 6), if (broadcastOn) 0 else 1,
                    1, 0, 1, 0, 0, byteArrayOf()).setIsNoDataReturn(true), false)
            broadcastOn = !broadcastOn
            updateBroadcastButtonText()
        }

        updateBroadcastButtonText()
        // Opens the gateway picker in backup mode, passing this gateway as the source of the copy.
        findViewById<Button>(R.id.gatewayDataCopy).setOnClickListener {
            val intent = Intent(this@GatewayEditActivity, GatewaySelectedActivity::class.java)
            intent.putExtra("GatewayBackup", true)
            intent.putExtra("oldGateway", gateway)
            startActivity(intent)
        }

        // The chosen value replaces params2 in a name packet that resends the stored gatewayName
        // unchanged. Nothing is sent when the gateway has no connection.
        findViewById<FrameLayout>(R.id.gatewayTemperatureRangeLayout).setOnClickListener {
            manager2.getGateway(gateway.macAddress).also { thisGateway ->
                if (thisGateway != null) {
                    showSevenButtonDialog(object : ValueListener() {
                        override fun onValue(value: Int) {
                            super.onValue(value)
                            thisGateway.sendPacket(
                                    SetGatewayNamePacket.create(
                                            thisGateway, 1.toByte(), 0, 0, 0,
                                            value.toByte(), gateway.gatewayName
                                    )
                            )
                        }
                    })
                } else {
                    showToastByResOnUi(R.string.select_gateway_first)
                }
            }
        }
    }

    private fun initFileManager() {
        fileManager = DatabaseFileManager.getInstance()
    }


    /**
     * State 9 makes the next press go down the 7/9 branch, which offers the already downloaded
     * file again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCC2538UpdateOverTimeEvent(event: CC2538UpdateOverTimeEvent) {
        setYellowButtonRes(findViewById(R.id.gatewayEditCC2538Update), R.string.dialog_require_url_again)
        cc2538UpdateState = 9
    }

    override fun getLayoutResId() = R.layout.activity_gateway_edit

    /**
     * readGatewayExtra must run first, because gateway is lateinit and every later step reads it.
     * fileManager is used only by the event handlers.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        readGatewayExtra()
        setTitleFromResource()
        bindGatewayViews()
        setupButtons()
        initFileManager()
        connectToGateway()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_gateway_list, menu)
        return true
    }

    /**
     * Stops the remote server started by connectToGateway.
     */
    override fun onDestroy() {
        super.onDestroy()
        manager2.stopRemoteServer()
    }

    /**
     * Reply to a verification request. sourceAddress selects the chip, channelC holds the CRC,
     * channelB the big-endian size and channelA the offered version. The local file is created or
     * reused for those IDs, and the update is offered only when the version is newer than the one
     * the gateway runs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeviceUpdateFileSizeBackEvent(holder: DeviceUpdateFileSizeBackEvent) {
        val packet = holder.packet
        if (!Arrays.equals(gateway.macAddress, packet.gatewayMacAddress)) return
        logMessage("FactoryID ${ByteUtils.bytesToSpacedHex(packet.sourceAddress)}  STM32 ${ByteUtils.bytesToSpacedHex(ResponseConstants.codeOne)}  CC2538 ${ByteUtils.bytesToSpacedHex(ResponseConstants.codeTwo)}")
        val isStm: Boolean
        when {
            Arrays.equals(packet.sourceAddress, ResponseConstants.codeOne) -> isStm = true
            Arrays.equals(packet.sourceAddress, ResponseConstants.codeTwo) -> isStm = false
            else -> return
        }
        firmwareCrc = packet.channelC
        logMessage("crc ${ByteUtils.bytesToSpacedHex(firmwareCrc)}")
        val factoryID = packet.sourceAddress
        val firmwareID = packet.targetAddress
        val hardId = packet.channelA
        val key = packet.mode
        val size = ByteUtils.bytesToIntBigEndian(packet.channelB)
        val version = ByteUtils.bytesToIntBigEndian(packet.channelA)
        logMessage("isStm32 $isStm")
        val currentVersion = if (isStm) ByteUtils.bytesToIntBigEndian(gateway.stm32Version) else ByteUtils.bytesToIntBigEndian(gateway.cc2538Version)
        val updateButton = findViewById<Button>(if (isStm) R.id.gatewaySTM32Update else R.id.gatewayEditCC2538Update)
        if (isStm) {
            stm32Size = ByteUtils.bytesToIntBigEndian(packet.channelB)
            stm32Version = packet.channelA
            stm32File = fileManager.createDeviceFile(factoryID, firmwareID, hardId, key, size, this)
        } else {
            cc2538Size = ByteUtils.bytesToIntBigEndian(packet.channelB)
            cc2538Version = packet.channelA
            cc2538File = fileManager.createDeviceFile(factoryID,
                    if (ByteUtils.bytesToIntBigEndian(gateway.cc2538Version) % 2 == 0) StatusConstants.stateCodeThree else firmwareID,
                    hardId, key, size, this)
        }
        // A newer version moves the state to 3. If the local file already has exactly the reported
        // size (for example 40960 bytes for a size of 40960), the download is skipped and the
        // state goes straight to 7. Otherwise the button turns grey and the state stays as it was.
        if (version > currentVersion) {
            setYellowButtonRes(updateButton, R.string.url_unchecked)

            if (isStm) {
                stm32UpdateState = 3
                if (stm32File!!.length() == stm32Size.toLong()) {
                    stm32UpdateState = 7
                    setYellowButtonRes(updateButton, R.string.url_checked)
                }
            } else {
                cc2538UpdateState = 3
                if (cc2538File!!.length() == cc2538Size.toLong()) {
                    cc2538UpdateState = 7
                    setYellowButtonRes(updateButton, R.string.url_checked)
                }
            }
        } else {
            setGrayButtonRes(updateButton, R.string.verification_without_update)
        }
    }

    /**
     * Handles one downloaded chunk. colorA carries the CRC, colorB the big-endian start offset and
     * content the data. The chunk is written once, and then either the download is marked complete
     * or the next chunk is requested from the new end offset.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeviceUpdateSizeBackEvent(holder: DeviceUpdateSizeBackEvent) {
        val packet = holder.packet
        ///判断是否同一个Gateway来的包
        if (!Arrays.equals(gateway.macAddress, packet.gatewayMacAddress)) return
        val isStm: Boolean
        when {
            Arrays.equals(packet.sourceAddress, ResponseConstants.codeOne) -> isStm = true
            Arrays.equals(packet.sourceAddress, ResponseConstants.codeTwo) -> isStm = false
            else -> return
        }
        // After a chip's done flag is set, any further chunk replies for that chip are dropped.
        if (isStm && stm32Done) return
        if (!isStm && cc2538Done) return
        firmwareCrc = packet.colorA
        logMessage("crc ${ByteUtils.bytesToSpacedHex(firmwareCrc)}")
        val factoryID: ByteArray
        val firmwareID: ByteArray
        val version: ByteArray
        val size: Int
        val packetSet: HashSet<Int>
        val updateButton: Button
        val key: Byte
        val file: File
        if (isStm) {
            factoryID = ResponseConstants.codeOne
            firmwareID = StatusConstants.stateCodeOne
            version = stm32Version
            size = stm32Size
            packetSet = stm32PacketSet
            updateButton = findViewById(R.id.gatewaySTM32Update)
            file = stm32File ?: run {
                logMessage("STM32安装文件为空！！！！！")
                return
            }
            key = 2
        } else {
            factoryID = ResponseConstants.codeTwo
            firmwareID = if (ByteUtils.bytesToIntBigEndian(gateway.cc2538Version) % 2 == 0) StatusConstants.stateCodeThree else StatusConstants.stateCodeTwo
            version = cc2538Version
            size = cc2538Size
            packetSet = cc2538PacketSet
            updateButton = findViewById(R.id.gatewayEditCC2538Update)
            file = cc2538File ?: run {
                logMessage("STM32安装文件为空！！！！！")
                return
            }
            key = 1
        }
        // A repeated start offset means a resent chunk. Appending it again would corrupt the file,
        // so it is skipped.
        if (!packetSet.add(ByteUtils.bytesToIntBigEndian(packet.colorB))) {
            logMessage("${if (isStm) "STM32" else "CC2538"}  收到了存在过的数据包，忽略")
            return
        }

        file.let {
            try {
                // Append mode writes chunks in arrival order. A write failure is only printed, and
                // the request loop goes on.
                val os = FileOutputStream(it, true)
                os.write(packet.content)
                os.flush()
                os.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // The end offset of this chunk. For example, offset 10240 plus 10240 bytes gives 20480.
        val numRaw = ByteUtils.bytesToIntBigEndian(packet.colorB) + packet.content.size

        // Once the end offset reaches the size, the file is complete: the state becomes 7 and no
        // further request is sent.
        if (numRaw >= size) {
            setYellowButtonRes(updateButton, R.string.url_checked)
            if (isStm) stm32UpdateState = 7 else cc2538UpdateState = 7
            return
        }

        val remaining = size - numRaw

        // With a size of 25000 and replies of 10240 bytes, the first reply leaves 14760 remaining,
        // which is above bufferSize 10240, so a normal request follows. The second reply leaves
        // 4520, so the final request names that exact length as a short.
        if (remaining > myApplication.bufferSize) {

            gatewayConnection.sendOta(
                    ExtendedSecureRequest.create(gatewayConnection, gateway.macAddress,
                            factoryID, firmwareID, key, version, firmwareCrc,
                            ByteUtils.intToBytesBigEndian(numRaw), myApplication.encryptKey!!)
            )
        } else {
            logMessage("最后一包！！！！开始位置${numRaw}  读取长度${remaining}  总长度$size")
            gatewayConnection.sendOta(
                    ExtendedSecureRequest.create(gatewayConnection, gateway.macAddress,
                            factoryID, firmwareID, key, version, firmwareCrc,
                            ByteUtils.intToBytesBigEndian(numRaw), ByteUtils.shortToBytes(remaining))
            )
        }

        // Progress is the end offset over the size. For example, 20480 of 25000 shows 81%.
        setProgressButton(updateButton, "${(numRaw.toFloat() / size * 100).toInt()}%")
        if (isStm) stm32UpdateState = 4 else cc2538UpdateState = 4
    }

    /**
     * Accepts only replies for this gateway's database index with a channel from 11 to 26. It
     * shows the channel and stores the reply's wireless version when the PAN ID is positive and
     * PAN ID or channel differs from what is stored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGatewayGetPanIdChannelResultEvent(event: IndexedPacketMessage) {
        val packet = event.packet
        val index = event.index

        if ((index == gateway.databaseIndex) and (packet.channel > 10) and (packet.channel < 27)) {
            if (!hasDevices) findViewById<Button>(R.id.gatewaySelectChannel).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.channel_layout).visibility = View.VISIBLE
            channel = packet.channel.toInt()
            findViewById<TextView>(R.id.selectChannelId).text = channel.toString()
            panId = ByteUtils.bytesToShort(packet.panID)
            if (panId > 0) {
                if ((gateway.gatewayPanid == panId) and (gateway.gatewayChannel == channel)) return
                gateway.wirelessVersion = packet.wirelessVersion
                database.syncGateway(gateway)
                gatewayConnection.updateGatewayInfo(gateway)
            }
        }

    }

    /**
     * This handler has no thread mode, so EventBus runs it on the posting thread. The view rebuild
     * is therefore moved to the UI thread. The gateway is reloaded from the database by index, and
     * the view rebuild runs only if the lookup succeeds.
     */
    @Subscribe
    fun onNotifyGatewayUpdate(holder: GatewayHolder) {
        if (!Arrays.equals(gateway.macAddress, holder.gateway.macAddress)) return
        database.getGatewayByIndex(holder.gateway.databaseIndex).let {
            if (it != null) {
                gateway = it
                runOnUiThread { bindGatewayViews() }
            }
        }

    }

    /**
     * The gateway reports a finished install. The matching chip goes to state 10, and a reboot is
     * requested with byte-reversed IDs and version.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onOTACC2530UpdateFinishEvent(holder: OTACC2530UpdateFinishEvent) {
        val packet = holder.packet
        if (!Arrays.equals(gateway.macAddress, packet.baseGatewayMacAddress)) return

        val factoryID = packet.factoryID
        val firmwareID = packet.firmwareID
        val version = packet.deviceVersion
        when (getFirmwareType(factoryID)) {
            1 -> {
                val buton = findViewById<Button>(R.id.gatewaySTM32Update)
                setGrayButtonRes(buton, R.string.url_remind)
                stm32UpdateState = 10
            }
            2 -> {
                val buton = findViewById<Button>(R.id.gatewayEditCC2538Update)
                setGrayButtonRes(buton, R.string.url_remind)
                cc2538UpdateState = 10
            }
            else -> return
        }

        gatewayConnection.sendPacket(RebootPacket.createReboot(gatewayConnection,
                ByteUtils.reverseBytes2(factoryID), ByteUtils.reverseBytes2(firmwareID),
                ByteUtils.reverseBytes4(version), rebootTime))
    }

    /**
     * A reboot delay of zero, encoded as two bytes and reversed to match the byte order of the
     * other reboot fields.
     */
    private val rebootTime = ByteUtils.reverseBytes2(ByteUtils.shortToBytes(0))

    /**
     * The gateway asks for a slice of the firmware. startPosition is little-endian and flag is an
     * unsigned byte length of 0..255. The local file is found again from the requested IDs and
     * version, and the slice is read from it and sent back.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onOTACC2538UpdateGetDataEvent(holder: OTACC2538UpdateGetDataEvent) {
        val p = holder.packet
        if (!Arrays.equals(gateway.macAddress, p.baseGatewayMacAddress)) return

        val factoryID = p.factoryID
        val firmwareID = p.firmwareID
        val firmwarVersion = p.deviceVersion
        val startPosition = p.startPosition
        val size = p.flag

        logError("【 相关信息 】" + "版本" + ByteUtils.bytesToIntLittleEndian(firmwarVersion)
                + "   " + "开始位置" + ByteUtils.bytesToIntLittleEndian(startPosition)
                + "   " + "读取大小" + ByteUtils.unsignedByte(size))

        when (getFirmwareType(p.factoryID)) {
            1 -> {
                val packet = fileManager.createDeviceFile(factoryID, firmwareID,
                        firmwarVersion, 2, stm32Size, this) ?: return

                val sendFirmware = FileInputStream(packet)
                // For example, a little-endian startPosition of 00 10 00 00 skips 4096 bytes. If
                // the file holds fewer bytes than requested, the rest of the zero-filled buffer is
                // sent as zeros.
                sendFirmware.skip(ByteUtils.bytesToIntLittleEndian(startPosition).toLong())

                val bytesSize = ByteUtils.unsignedByte(size)

                val buf = ByteArray(bytesSize) { 0 }

                sendFirmware.read(buf)

                gatewayConnection.sendPacket(FirmwareDataPacket.createFirmwareData(gatewayConnection, 0,
                        ByteUtils.reverseBytes2(factoryID), ByteUtils.reverseBytes2(firmwareID),
                        ByteUtils.reverseBytes4(firmwarVersion), startPosition, buf.size.toByte(), buf))

                sendFirmware.close()
            }
            2 -> {
                val packet = fileManager.createDeviceFile(factoryID, if (ByteUtils.bytesToIntBigEndian(gateway.cc2538Version) % 2 == 0)
                    StatusConstants.stateCodeThree else firmwareID, firmwarVersion, 1, cc2538Size, this) ?: return
                val t1 = System.currentTimeMillis()
                val sendFirmware = FileInputStream(packet)
                sendFirmware.skip(ByteUtils.bytesToIntLittleEndian(startPosition).toLong())
                val bytesSize = ByteUtils.unsignedByte(size)
                val buf = ByteArray(bytesSize)
                { 0 }
                sendFirmware.read(buf,0,buf.size)

                gatewayConnection.sendPacket(FirmwareDataPacket.createFirmwareData(gatewayConnection,
                        0, ByteUtils.reverseBytes2(factoryID), ByteUtils.reverseBytes2(firmwareID),
                        ByteUtils.reverseBytes4(firmwarVersion), startPosition, buf.size.toByte(), buf)
                        .setIsNoDataReturn(true))

                sendFirmware.close()
                // The CC2538 progress is the start position over the size, with two decimals. For
                // example, 4096 of 40960 shows 10.00%.
                val downloadStep: Float = ByteUtils.bytesToIntLittleEndian(startPosition).toFloat()
                logError("【更新进度 " + downloadStep.toInt() + " / " + cc2538Size + "】 " + "本次读取文件耗时 " + (System.currentTimeMillis() - t1) + "ms")
                setGrayButton(findViewById<Button>(R.id.gatewayEditCC2538Update), ByteUtils.formatTwoDecimals(downloadStep / cc2538Size * 100) + "%")
                cc2538UpdateState = 8
            }
            else -> return
        }
    }

    /**
     * The gateway reports its current version. If that version is older than the downloaded one,
     * the size packet (little-endian size) starts the transfer. Otherwise the button turns grey
     * and the shown version is updated. For CC2538 that version is also stored in gateway, the
     * connection and the database, and a state query follows.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onOTACC2538UpdateRequestEvent(holder: OTACC2538UpdateRequestEvent) {
        val p = holder.packet
        if (!Arrays.equals(gateway.macAddress, p.baseGatewayMacAddress)) return
        val firmwareVersion = p.deviceVersion

        when (getFirmwareType(p.factoryID)) {
            1 -> {
                if (ByteUtils.bytesToIntBigEndian(firmwareVersion) < ByteUtils.bytesToIntBigEndian(stm32Version)) {
                    gatewayConnection.sendPacket(FirmwareSizePacket.createFirmwareSize(gatewayConnection,
                            0, ByteUtils.reverseBytes2(ResponseConstants.codeOne),
                            ByteUtils.reverseBytes2(StatusConstants.stateCodeOne),
                            stm32Version, ByteUtils.intToBytesLittleEndian(stm32Size)))
                } else {
                    setGrayButtonRes(findViewById(R.id.gatewaySTM32Update), R.string.verification_without_update)
                    findViewById<TextView>(R.id.gatewayEditStm32Version).text = ByteUtils.bytesToSpacedHex(firmwareVersion)
                }
            }
            2 -> {
                if (ByteUtils.bytesToIntBigEndian(firmwareVersion) < ByteUtils.bytesToIntBigEndian(cc2538Version)) {
                    gatewayConnection.sendPacket(FirmwareSizePacket.createFirmwareSize(gatewayConnection,
                            0, ByteUtils.reverseBytes2(ResponseConstants.codeTwo),
                            ByteUtils.reverseBytes2(StatusConstants.stateCodeTwo),
                            ByteUtils.reverseBytes4(cc2538Version), ByteUtils.intToBytesLittleEndian(cc2538Size)))
                } else {
                    setGrayButtonRes(findViewById(R.id.gatewayEditCC2538Update), R.string.verification_without_update)
                    findViewById<TextView>(R.id.gatewayEditCC2530Version).text = ByteUtils.bytesToSpacedHex(firmwareVersion)
                    gateway.cc2538Version = firmwareVersion
                    gatewayConnection.setCc2538Version(firmwareVersion)
                    database.syncGateway(gateway)
                    gatewayConnection.sendPacket(StateQuery.create(gatewayConnection))
                }
            }
            else -> return
        }
    }

    /**
     * The STM32 asks for one 128-byte chunk. value is the zero-based chunk index and parse() gives
     * the chunk count used for the last-chunk check. The chunk count sent back is the size rounded
     * up to whole chunks. For example, a size of 1000 gives 8 chunks.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onOTASTM32FirmwareData(holder: OTASTM32FirmwareDataEvent) {
        val m = holder.packet
        if (!Arrays.equals(gateway.macAddress, m.baseGatewayMacAddress)) return
        val multiple = ByteUtils.unsignedByte(packetSize)
        val currentAddress = ByteUtils.unsignedByte(m.parse())
        val offset = ByteUtils.unsignedByte(m.value)
        val count = stm32Size.let { it / multiple + if (it % multiple != 0) 1 else 0 }
        // Indexes that start at or beyond the end of the file are ignored. With a size of 1000,
        // index 8 starts at byte 1024 and is ignored.
        if (offset * multiple >= stm32Size) return

        val sendFirmware = FileInputStream(stm32File)
        sendFirmware.skip((offset * multiple).toLong())
        val length = offset + 1
        // The sent chunk number is one-based. When it reaches the requested count, only the
        // remaining bytes are read. For example, index 7 of a 1000-byte file reads 1000 - 896 =
        // 104 bytes.
        val head = if (length >= currentAddress) {
            logMessage("【更新数据包最后一包！！！】 getCount $currentAddress   getNum $offset")
            minOf(multiple, stm32Size - offset * multiple)
        } else {
            logMessage("【更新数据包】 getCount $currentAddress   getNum $offset")
            multiple
        }

        val buf = ByteArray(head) { 0 }
        sendFirmware.read(buf)

        gatewayConnection.sendPacket(DataChunkCommand.create(gatewayConnection, 1,
                ByteUtils.shortToBytes(count), ByteUtils.shortToBytes(length), buf.size.toByte(), buf))

        sendFirmware.close()

        stm32UpdateState = 8
        // Progress is the zero-based index over the chunk count. For example, 7 of 8 shows 87.50%.
        setGrayButton(findViewById<Button>(R.id.gatewaySTM32Update), ByteUtils.formatTwoDecimals(ByteUtils.unsignedByte(m.value).toFloat() / ByteUtils.bytesToShort(ByteUtils.shortToBytes(count)) * 100) + "%")


    }

    /**
     * State 9 lets the next press offer the downloaded file again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onOTASTM32InstallOverTime(event: OTASTM32InstallOverTimeEvent) {
        stm32UpdateState = 9
        setYellowButtonRes(findViewById(R.id.gatewaySTM32Update), R.string.dialog_require_url_again)
    }

    /**
     * Starts the STM32 transfer by sending chunk 1 (the first 128 bytes) with the total chunk
     * count. Every later chunk is sent only when onOTASTM32FirmwareData receives a request for it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onOTASTM32RequestEvent(holder: OTASTM32RequestEvent) {
        val request = holder.packet
        if (!Arrays.equals(gateway.macAddress, request.baseGatewayMacAddress)) return

        val multiple = ByteUtils.unsignedByte(packetSize)
        val count = stm32Size.let { it / multiple + if (it % multiple != 0) 1 else 0 }
        val startAddress = 1
        val len = ByteUtils.unsignedByte(packetSize)
        val firstBytes = ByteArray(len) { 0 }
        val sendFirmware = FileInputStream(stm32File)
        sendFirmware.skip(0L)
        sendFirmware.read(firstBytes)
        gatewayConnection.sendPacket(DataChunkCommand.create(gatewayConnection, 1,
                ByteUtils.shortToBytes(count), ByteUtils.shortToBytes(startAddress), packetSize, firstBytes))
        sendFirmware.close()

        stm32UpdateState = 8
        setGrayButton(findViewById<Button>(R.id.gatewaySTM32Update), "0%")
    }

    /**
     * The result always sets state 10 first. When state is 1, mode 1 keeps it as finished, and any
     * other mode turns it into 9 (try again).
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onOTASTM32Result(holder: MeshAckMessage) {
        val packet = holder.packet

        if (!Arrays.equals(gateway.macAddress, packet.baseGatewayMacAddress)) return

        stm32UpdateState = 10
        setGrayButtonRes(findViewById<Button>(R.id.gatewaySTM32Update), R.string.url_remind)

        if (packet.state == 1.toByte()) {
            if (packet.mode == 1.toByte()) {
                stm32UpdateState = 10
                setGrayButtonRes(findViewById<Button>(R.id.gatewaySTM32Update), R.string.url_remind)
            } else {
                stm32UpdateState = 9
                setYellowButtonRes(findViewById<Button>(R.id.gatewaySTM32Update), R.string.dialog_require_url_again)
            }
        }
    }

    /**
     * action_more opens the maintenance dialog only for a local gateway; remote gateways just get
     * a toast. The menu item is still passed to super afterwards.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_more) {
            manager2.getGateway(gateway.macAddress).also {
                if ((it != null) && (!it.isRemote)) {
                    val dialogView = inflateLayout(R.layout.dialog_set_device)
                    val dialog = showDialogView(dialogView)
                    val btnSetDeviceSetTime = dialogView.findViewById<Button>(R.id.btn_set_device_sethour)
                    val btnSetDeviceClearGroup = dialogView.findViewById<Button>(R.id.btn_set_device_clear_group)
                    val btnSetDeviceRestFactory = dialogView.findViewById<Button>(R.id.btn_set_device_rest_factory)
                    val btnSetDeviceRestNetwork = dialogView.findViewById<Button>(R.id.btn_set_device_rest_network)
                    dialogView.findViewById<Button>(R.id.btn_set_device_clear).setOnClickListener {
                        // The confirmation text is literal here, unlike the other dialogs, which
                        // use string resources.
                        showMessageDialog("清除所有群组", object : PanelLifecycle() {
                            override fun onClose() {
                                gatewayConnection.sendPacket(CommandPacket.createShort(gatewayConnection,
                                        byteArrayOf(-1, -3), -1, 0, 1, 0))
                                dialog.cancel()
                            }
                        })
                    }

                    btnSetDeviceSetTime.setOnClickListener {
                        showMessageDialog(getString(R.string.gatewayUploadDevicesHint), object : PanelLifecycle() {
                            override fun onClose() {
                                gatewayConnection.sendPacket(CommandPacket.createDefault(gatewayConnection,
                                        byteArrayOf(-1, -3), -1))
                                dialog.cancel()
                            }
                        })
                    }
                    // After the request is sent, "Logout" is broadcast and the login screen
                    // opened. handleCommand below closes this activity when it receives that
                    // command.
                    btnSetDeviceClearGroup.setOnClickListener {
                        showMessageDialog(getString(R.string.areYouSureToResetGateway), object : PanelLifecycle() {
                            override fun onClose() {
                                super.onClose()
                                gatewayConnection.sendPacket(DeviceInfoRequest.create(gatewayConnection));
                                sendEvent("Logout")
                                startActivityOf(LoginActivity::class.java)
                                dialog.cancel()
                            }
                        })
                    }
                    btnSetDeviceRestFactory.setOnClickListener {

                        val dialogRestNetWork = inflateLayout(R.layout.dialog_rest_network)
                        val thisDialog = showDialogView(dialogRestNetWork)
                        val txtStrobe = dialogRestNetWork.findViewById<TextView>(R.id.txt_strobe)
                        val txtMesh = dialogRestNetWork.findViewById<TextView>(R.id.txt_mesh)
                        val checkBoxStrobe = dialogRestNetWork.findViewById<CheckBox>(R.id.check_strobe)
                        val checkBoxMesh = dialogRestNetWork.findViewById<CheckBox>(R.id.check_mesh)
                        val btnCancel = dialogRestNetWork.findViewById<Button>(R.id.bt_cancel)
                        val btSubmit = dialogRestNetWork.findViewById<Button>(R.id.bt_submit)
                        // Shows the two timing options as 4 and 10 hours.
                        val txt1 = "4" + " " + getString(R.string.hour)
                        val txt2 = "10" + " " + getString(R.string.hour)
                        txtStrobe.text = txt1
                        txtMesh.text = txt2
                        // The two options exclude each other
                        checkBoxStrobe.setOnCheckedChangeListener { _, isChecked ->
                            if (isChecked) checkBoxMesh.isChecked = false
                        }
                        checkBoxMesh.setOnCheckedChangeListener { _, isChecked ->
                            if (isChecked) checkBoxStrobe.isChecked = false
                        }
                        // The last byte sent is 0 when neither box is checked, 4 for the strobe
                        // option and 10 for the mesh option. Because checking one box clears the
                        // other, at most one is checked.
                        btSubmit.setOnClickListener {
                            var i = 0

                            if (checkBoxStrobe.isChecked) {
                                i = 4
                            }

                            if (checkBoxMesh.isChecked) {
                                i = 10
                            }

                            gatewayConnection.sendPacket(CommandPacket.createSequenced(gatewayConnection,
                                    byteArrayOf(-1, -3), -1, byteArrayOf(-1, -18), 2,
                                    0, 1, 0, 0, byteArrayOf(4), byteArrayOf(
                                    34,
                                    0,
                                    32,
                                    i.toByte()
                            )))

                            thisDialog.cancel()
                            dialog.cancel()
                        }

                        btnCancel.setOnClickListener {

                            thisDialog.cancel()
                            dialog.cancel()
                        }
                    }

                    btnSetDeviceRestNetwork.setOnClickListener {
                        // The chosen value from onePowerValue (10..19) is parsed and sent as the
                        // last byte of the command.
                        showStringPickerDialog("", onePowerValue, object : PanelEventListener() {
                            override fun onMessage(msg: String) {
                                super.onMessage(msg)
                                gatewayConnection.sendPacket(CommandPacket.createSequenced(gatewayConnection,
                                        byteArrayOf(-1, -3), -1, byteArrayOf(-1, -18),
                                        2, 0, 1, 0, 0, byteArrayOf(4),
                                        byteArrayOf(-16, 0, 32, msg.toInt().toByte())))

                                dialog.cancel()
                            }

                        })
                    }
                } else {
                    val tip = getString(R.string.canNotModifyDeviceInRemoteMode)
                    updateToastShort(tip)
                }
            }

        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * A verification request timed out. key selects the chip whose button shows the timeout. The
     * state is left unchanged, so the next press sends the same request again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRemoteCheckDeviceUpdateOverTimeEvent(event: SensorAckMessage) {
        val request = event.packet

        if (!Arrays.equals(gateway.macAddress, request.gatewayMacAddress)) return

        if (Arrays.equals(request.key, ResponseConstants.codeOne)) {
            setYellowButtonRes(findViewById(R.id.gatewaySTM32Update), R.string.text_overtime)
            showToastByResOnUi(R.string.verification_overtime)
        } else if (Arrays.equals(request.key, ResponseConstants.codeTwo)) {
            setYellowButtonRes(findViewById(R.id.gatewayEditCC2538Update), R.string.text_overtime)
            showToastByResOnUi(R.string.verification_overtime)
        }
    }

    /**
     * A download timed out. The first time, while bufferSize is still 10240, it drops to
     * smallBufferSize and defaultKey so later requests ask for smaller chunks. Because of the
     * 10240 check this switch happens only once. The chip's state goes back to 0, so the next
     * press starts with verification.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRemoteGetUpdateFileOverTimeEvent(event: SensorDataMessage) {
        if (!Arrays.equals(gateway.macAddress, event.packet.gatewayMacAddress)) return
        if (myApplication.bufferSize == 10240) {
            myApplication.bufferSize = myApplication.smallBufferSize
            myApplication.encryptKey = myApplication.defaultKey
        }
        when (getFirmwareType(event.packet.key)) {
            1 -> {
                setYellowButtonRes(findViewById(R.id.gatewaySTM32Update), R.string.require_verification)
                stm32UpdateState = 0
            }
            2 -> {
                setYellowButtonRes(findViewById(R.id.gatewayEditCC2538Update), R.string.require_verification)
                cc2538UpdateState = 0
            }
            else -> return
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out
    String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == permissionRequestCode) {
            grantResults[0]
        }
    }

    /**
     * Reacts to the "Logout" command sent from the maintenance dialog by closing this activity.
     */
    override fun handleCommand(command: String) {
        super.handleCommand(command)
        when (command) {
            "Logout" -> finish()
        }
    }

    companion object {
        /**
         * Indexed by params2 in bindGatewayViews; indexes outside 0..6 show the first entry.
         */
        private val temperatureRange = arrayOf("2700k-6500k",
                "2700k-6000k", "3000k-6000k",
                "3000k-5500k", "2500k-5000k",
                "2200k-6500k", "3000k-6500k")

        /**
         * Matches the 11..26 channel range accepted in onGatewayGetPanIdChannelResultEvent.
         */
        private val channelValue = arrayOf("11", "12", "13", "14",
                "15", "16", "17", "18", "19", "20",
                "21", "22", "23", "24", "25", "26")

        private val onePowerValue = arrayOf(
                "10",
                "11",
                "12",
                "13",
                "14",
                "15",
                "16",
                "17",
                "18",
                "19"
        )
    }
}
