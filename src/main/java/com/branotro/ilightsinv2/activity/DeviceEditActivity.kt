/*
 * Runs the screen for editing or adding one gateway device. onCreate reads the device and its
 * gateway connection from the intent, fills the views, sends state queries and binds the buttons.
 * Incoming packets arrive as EventBus @Subscribe handlers, each filtered against this device's
 * gateway, address and identifiers. The firmware update is spread across those handlers: a
 * file-size reply creates the local file, chunk replies append to it and request the next chunk,
 * the device's request starts the update, its block requests are answered from the file, and the
 * finish event reboots the device and runs a countdown dialog. The handlers share updateFile,
 * updateFileSize, latestVersion, fileData, receivedPackets and updateState.
 */
package com.branotro.ilightsinv2.activity

import android.view.View
import android.widget.Button
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.base.BaseActivity
import com.branotro.ilightsinv2.command.SceneBindCommand
import com.branotro.ilightsinv2.command.SetChannelAddressesCommand
import com.branotro.ilightsinv2.command.ValuePacket
import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.dialog.PanelLifecycle
import com.branotro.ilightsinv2.protocol.BasePacket
import com.branotro.ilightsinv2.util.ByteBuffers
import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.branotro.ilightsinv2.device.GatewayConfig
import com.branotro.ilightsinv2.device.Device
import com.branotro.ilightsinv2.base.BaseToolbarActivity
import com.branotro.ilightsinv2.command.AckPacket
import com.branotro.ilightsinv2.command.CommandPacket
import com.branotro.ilightsinv2.command.CommandRetweetDeleteDevice
import com.branotro.ilightsinv2.command.ReadFirmwareBlockCommand
import com.branotro.ilightsinv2.command.RebootDeviceCommand
import com.branotro.ilightsinv2.command.StartFirmwareUpdateCommand
import com.branotro.ilightsinv2.packet2.DeviceSaveStatePacket
import com.branotro.ilightsinv2.protocol.sensor.ExtendedSecureRequest
import com.branotro.ilightsinv2.message.OTACC2530UpdateFinishEvent
import com.branotro.ilightsinv2.message.OTACC2530UpdateGetDataEvent
import com.branotro.ilightsinv2.message.DeviceSaveStatePacketHolder
import com.branotro.ilightsinv2.message.OTACC2530UpdateRequestEvent
import com.branotro.ilightsinv2.message.DeviceUpdateSizeBackEvent
import com.branotro.ilightsinv2.message.DeviceUpdateFileSizeBackEvent
import com.branotro.ilightsinv2.message.CC2530InstallOverTimeEvent
import com.branotro.ilightsinv2.message.SensorAckMessage
import com.branotro.ilightsinv2.message.SensorDataMessage
import com.branotro.ilightsinv2.message.ItemAckMessage
import com.branotro.ilightsinv2.message.DeviceListUpdateEvent
import com.branotro.ilightsinv2.util.DatabaseFileManager
import com.branotro.ilightsinv2.util.ByteUtils
import org.greenrobot.eventbus.ThreadMode
import org.greenrobot.eventbus.Subscribe
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.InetAddress
import java.util.HashSet
import java.util.Timer
import java.util.TimerTask

/**
 * The lateinit fields device, gateway and mGatewayConnectionItem are set only by loadIntentData,
 * so any method that touches them must run after it in onCreate.
 */
class DeviceEditActivity: BaseToolbarActivity() {

    /**
     * Request code compared in onRequestPermissionsResult.
     */
    val permissionRequestCode = 0x01
    /**
     * Read from the "diverType" intent extra. -1 (missing) closes the screen; 1 gives the
     * addDevice title and the alternate button labels, 0 gives the editDevice title and the delete
     * and update actions; any other value also closes the screen.
     */
    private var diverType = -1
    /**
     * Starts as the serialized Device from the intent and may be swapped for the database copy
     * when its num is zero; onDeviceListUpdateEvent later overwrites some of its fields in place.
     */
    lateinit var device : Device
    lateinit var gateway : GatewayConfig
    /**
     * Local firmware file, created in onDeviceUpdateFileSizeBackEvent. While it is null, chunk
     * replies are only reported in a toast, and onOTACC2530UpdateRequestEvent sends the 0x98 start
     * form with zero version and size instead of the real ones.
     */
    private var updateFile : File? = null
    var updateState = 0  //升级状态：3 有新版本  4 升级文件下载中  6 获取升级文件超时  7 升级文件已下载完成  8 正在向设备发送升级文件  9 升级失败  10 等待设备回复升级结果
    /**
     * Announced firmware size in bytes, read big-endian from channelB. Zero means not yet known;
     * onOTACC2530UpdateGetDataEvent then takes it from the file length.
     */
    private var updateFileSize = 0
    /**
     * While true, onDeviceUpdateSizeBackEvent drops every chunk reply.
     */
    private var isUpdateComplete = false
    /**
     * Set by the name watcher when the typed name takes more than 24 UTF-8 bytes.
     */
    var isNeedSave = false
    private lateinit var fileManager : DatabaseFileManager

    /**
     * Set by the save-state checkbox listener in showSaveStateLayout.
     */
    var isSwitchStateEdited = false
    /**
     * Set on the first beforeTextChanged of the name field. bindDeviceViews calls setText after
     * adding the watcher, so this becomes true during setup; isNameChanged therefore also compares
     * against originalName.
     */
    var isNameEdited = false
    /**
     * Dialog opened when the device reports a successful install; CountdownTask dismisses it.
     */
    var countdownDialog : Dialog?= null
    /**
     * Seconds counted by CountdownTask, from 0 up to 120. Setting it to 120 (dialog click or a
     * "latest version" reply) makes the next tick dismiss the dialog and stop the timer.
     */
    var countdown = 0
    /**
     * Connection every command of this screen is sent through; it also says whether the gateway is
     * reached remotely, which hides most editing actions.
     */
    lateinit var mGatewayConnectionItem : GatewayConnection
    /**
     * First item of the options menu. It stays hidden until an ItemAckMessage with at least one
     * parameter arrives for this device.
     */
    private var optionsMenuItem : MenuItem? = null
    /**
     * Newest firmware version announced for this device, stored as 4 bytes and compared
     * big-endian. It starts as zero, so before a file-size reply any reported device version
     * counts as up to date.
     */
    var latestVersion = ByteUtils.intToBytesLittleEndian(0)
    var sizeBytes = ByteUtils.intToBytesLittleEndian(0)
    /**
     * Start offsets (big-endian colorB) of chunks already written to updateFile. add() returns
     * false for a repeated offset, which makes the handler skip that chunk.
     */
    val receivedPackets = HashSet<Int>()
    /**
     * Opaque bytes taken from channelC and later colorA and sent back unchanged in each next chunk
     * request.
     */
    var fileData = ByteBuffers.fourBytes

    /**
     * Name shown in the field right after setup, used by isNameChanged.
     */
    var originalName = ""
    /**
     * Device parameters reported through ItemAckMessage. -1 means not reported;
     * onOptionsItemSelected only opens the settings dialog when at least one of them, commandTime
     * excepted, differs from -1.
     */
    var lifeHour = -1
    var currLifeHour = -1
    var saveState = - 1
    var autoRunSensorTime = -1
    var dischargeTime = -1
    var baudrate = -1
    var type1_10V = -1
    var daylightMinDim = -1
    var resetNum = -1
    var saveOffStatus = -1
    var commandTime = -1

    /**
     * 更新倒计时计时器
     */
    private var countdownTimer: Timer = Timer()

    /**
     * Re-enables the test button and restores its normal background. It is lazy so testDevice and
     * onDestroy use the same Runnable instance, which removeCallbacks needs to match.
     */
    private val mRefreshCallback: Runnable by lazy {
        Runnable {
            val testButton = findViewById<Button>(R.id.deviceEditTest)
            testButton.setEnabled(true)
            findViewById<Button>(R.id.deviceEditTest).setBackgroundResource(R.drawable.button_normal)
        }
    }

    /**
     * Same as mRefreshCallback for the clear-bind button, posted 3 seconds after a clear-bind
     * command.
     */
    private val mClearBindCallback: Runnable by lazy {
        Runnable {
            val testButton = findViewById<Button>(R.id.deviceEditClearBind)
            testButton.setEnabled(true)
            findViewById<Button>(R.id.deviceEditClearBind).setBackgroundResource(R.drawable.button_normal)
        }
    }



    /**
     * Marks the install as failed (state 9) when the install timeout event arrives; it does not
     * check which device the event is for.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCC2530InstallOverTime(event :CC2530InstallOverTimeEvent) {
        updateState = 9
        val updateButton = findViewById<Button>(R.id.deviceEditVersionUpdate)
        setGrayButtonRes(updateButton, R.string.installFailed)
    }
    /**
     * 覆写生命周期函数 在创建时调用
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // loadIntentData must run first because it sets the lateinit device and gateway fields the
        // other steps read.
        super.onCreate(savedInstanceState)
        loadIntentData()
        // When loadIntentData called finish(), mGatewayConnectionItem may never have been set, so
        // returning here keeps queryDeviceState and bindDeviceViews from touching it.
        if (isFinishing) return
        queryDeviceState()
        setScreenTitle()
        bindDeviceViews()
        bindButtons()
        // The file manager is set up after the view binding, so it is ready before any update
        // event can reach the firmware handlers.
        initFileManager()
        initGatewayAddress()
    }

    /**
     * The menu is inflated with its first item hidden; onDeviceEditPrivateClusterRspEvent shows it
     * once parameters are known.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_device_edit, menu)
        optionsMenuItem = menu.getItem(0)
        optionsMenuItem?.isVisible = false
        return true
    }

    /**
     * 覆写生命周期函数 在销毁时调用
     */
    override fun onDestroy() {
        // Pending button callbacks are removed so they cannot run against a destroyed screen; the
        // timer is purged and cancelled inside try/catch, and the remote server started in
        // initGatewayAddress is stopped.
        super.onDestroy()
        handler2.removeCallbacks(mRefreshCallback)
        handler2.removeCallbacks(mClearBindCallback)
        try {
            countdownTimer.purge()
            countdownTimer.cancel()
        } catch (e: Exception) {

        }
        manager2.stopRemoteServer()
    }

    /**
     * Has no threadMode, so EventBus calls it on the posting thread; that is why the menu change
     * goes through runOnUiThread. The reply must match this device's address, endpoint and gateway
     * database index.
     */
    @Subscribe
    fun onDeviceEditPrivateClusterRspEvent(event: ItemAckMessage) {
        val rspPacket = event.item
        if (!device.deviceAddress.contentEquals(rspPacket.deviceAddress)) {
            return
        }
        if (rspPacket.endPoint != device.endPoint) {
            return
        }
        if (rspPacket.gatewayDatabaseIndex != device.gatewayDatabaseIndex) {
            return
        }
        // A reply where all eleven parameters are -1 carries nothing and leaves the stored values
        // and the menu untouched.
        if (rspPacket.lifeHour == -1 && rspPacket.stateSave == -1 && rspPacket.currLifeHour == -1
            && rspPacket.autoRunSensorTime == -1 && rspPacket.dischargeTime == -1 && rspPacket.baudrate == -1
            && rspPacket.getTYPE1_10V() == -1 && rspPacket.daylight_MinDim == -1 && rspPacket.resetNum == -1
            && rspPacket.saveOffStatus == -1 && rspPacket.commandTime == -1) return
        // Once any parameter is present, all eleven fields are overwritten, so a value missing
        // from this reply resets the stored one to -1.
        this.saveState = rspPacket.stateSave
        this.lifeHour = rspPacket.lifeHour
        this.currLifeHour = rspPacket.currLifeHour
        this.autoRunSensorTime = rspPacket.autoRunSensorTime
        this.dischargeTime = rspPacket.dischargeTime
        this.baudrate = rspPacket.baudrate
        this.type1_10V = rspPacket.getTYPE1_10V()
        this.daylightMinDim = rspPacket.daylight_MinDim
        this.resetNum = rspPacket.resetNum
        this.saveOffStatus = rspPacket.saveOffStatus
        this.commandTime = rspPacket.commandTime
        runOnUiThread {
            optionsMenuItem?.isVisible = true
        }

    }
    /**
     * Reloads the device by databaseIndex and copies version, address, MAC, factory and firmware
     * identifiers into the current object, then refreshes the three labels. When the lookup
     * returns null nothing changes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeviceListUpdateEvent(event: DeviceListUpdateEvent){
        val myApplication = this.myApplication
        val newDevice: Device? = myApplication.databaseHelper.getDeviceByIndex(device.databaseIndex)
        if(newDevice!=null){
            device.deviceVersion = newDevice.deviceVersion
            device.deviceAddress = newDevice.deviceAddress
            device.macAddress = newDevice.macAddress
            device.factoryID = newDevice.factoryID
            device.firmwareID = newDevice.firmwareID
            // A null version is shown as the unknownVersion text; otherwise the bytes are shown as
            // spaced hex.
            if(device.deviceVersion == null){
                val deviceEditVersionText = this.findViewById<TextView>(R.id.deviceEditVersionText)
                deviceEditVersionText.text = getString(R.string.unknownVersion)
            }else{
                val deviceEditVersionText = this.findViewById<TextView>(R.id.deviceEditVersionText)
                deviceEditVersionText.text = ByteUtils.bytesToSpacedHex(device.deviceVersion)
            }
            val deviceEditNetworkAddress = this.findViewById<TextView>(R.id.deviceEditNetworkAddress)
            deviceEditNetworkAddress.text = "" + device.addressHexStr
            val deviceEditMacAddress = this.findViewById<TextView>(R.id.deviceEditMacAddress)
            deviceEditMacAddress.text = ByteUtils.bytesToSpacedHex(device.macAddress)
        }
    }

    /**
     * Runs on the posting thread; matches only address and endpoint, not gateway index. The
     * checkbox is ticked when saveState is 1.
     */
    @Subscribe
    fun onDeviceSaveStateEvent(event: DeviceSaveStatePacketHolder) {
        val packet: DeviceSaveStatePacket = event.packet
        val sourceAddress: ByteArray = packet.deviceAddress
        val endPoint = packet.endPoint
        if (!this.device.deviceAddress.contentEquals(sourceAddress)) return
        if (endPoint != device.endPoint) return
        saveState = packet.saveState
        runOnUiThread {
            // The checkbox is set before showSaveStateLayout attaches its listener, so the first
            // report does not mark the state as edited; later reports that change the box do,
            // because the listener is then in place.
            val firmwareID = findViewById(R.id.deviceEditIsSaveStateCheckBox) as CheckBox
            firmwareID.isChecked = saveState == 1
            this.showSaveStateLayout()
        }
    }

    /**
     * Handles the firmware announcement for this gateway: factoryID must equal sourceAddress and
     * firmwareID targetAddress. channelA holds the newest version, channelB the file size and
     * channelC the bytes kept in fileData.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeviceUpdateFileSizeBackEvent(event: DeviceUpdateFileSizeBackEvent) {
        val newFwInfo = event.packet
        if (!gateway.macAddress.contentEquals(newFwInfo.gatewayMacAddress)) {
            return
        }
        val factoryMatches : Boolean = this.device.factoryID.contentEquals(newFwInfo.sourceAddress)
        val firmwareMatches : Boolean = this.device.firmwareID.contentEquals(newFwInfo.targetAddress)
        if(factoryMatches && firmwareMatches) {
            this.fileData = newFwInfo.channelC
            showShortToast("" + ByteUtils.bytesToSpacedHex(this.fileData))
            val sa = newFwInfo.sourceAddress
            val fa = newFwInfo.targetAddress
            val latest = newFwInfo.channelA
            val mode = newFwInfo.mode
            // Both fileSize and updateFileSize come from the same big-endian channelB value.
            val fileSize: Int = ByteUtils.bytesToIntBigEndian(newFwInfo.channelB)
            val newFW = ByteUtils.bytesToIntBigEndian(newFwInfo.channelA)
            // Versions are compared as big-endian ints, e.g. new 0x00000014 (20) against old
            // 0x00000012 (18) offers the update.
            val oldFW = ByteUtils.bytesToIntBigEndian(this.device.deviceVersion)
            val deviceUpdateButton = this.findViewById<Button>(R.id.deviceEditVersionUpdate)
            this.updateFileSize = ByteUtils.bytesToIntBigEndian(newFwInfo.channelB)
            this.latestVersion = newFwInfo.channelA
            // The local file is created before the version comparison, so it exists even when the
            // device is already up to date.
            this.updateFile = this.fileManager.createDeviceFile(sa, fa, latest, mode, fileSize, this)
            if (newFW > oldFW)  {
                this.setYellowButtonRes(deviceUpdateButton, R.string.buttonVersionUpdateAvailable)
                this.updateState = 3
                // A file whose length already equals the announced size counts as downloaded: size
                // 40960 with a 40960-byte file moves straight to state 7.
                if (this.updateFile!!.length() == this.updateFileSize.toLong()) {
                    this.updateState = 7
                    this.setYellowButtonRes(deviceUpdateButton, R.string.buttonUpdateFileDownloadComplete)
                    return
                }
                return
            }
            else {
                this.setGrayButtonRes(deviceUpdateButton, R.string.buttonCurrentVersionIsLatest)
                return
            }
        }
        else {
            showShortToast("")
            return
        }
    }

    /**
     * 接收网关返回的升级文件数据包，追加写入本地文件并继续请求下一包
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeviceUpdateSizeBackEvent(event: DeviceUpdateSizeBackEvent) {
        // Handles one downloaded chunk: colorB is the chunk's start offset, content its bytes and
        // colorA the next fileData. The chunk is appended, then the next one is requested from
        // offset plus size until the announced size is reached.
        val sizePacket = event.packet
        if (!gateway.macAddress.contentEquals(sizePacket.gatewayMacAddress)) {
            return
        }
        if (!this.device.factoryID.contentEquals(sizePacket.sourceAddress) || !this.device.firmwareID.contentEquals(sizePacket.targetAddress)) {
            showShortToast("")
            return
        }
        val deviceUpdateButton = this.findViewById<Button>(R.id.deviceEditVersionUpdate)
        // This check comes after the identity checks, so chunks for other devices still produce
        // their toast.
        if (this.isUpdateComplete) return
        if (updateFile == null) {
            this.showShortToast("设备安装文件为空！！！！！")
        } else {
            // Deduplication is by start offset only. Chunks are appended in arrival order, not
            // written at their offset, so the file only comes out right when each chunk arrives
            // after the one before it.
            if (this.receivedPackets.add(ByteUtils.bytesToIntBigEndian(sizePacket.colorB))) {
                this.fileData = sizePacket.colorA
                this.showShortToast("" + ByteUtils.bytesToSpacedHex(this.fileData))
                val sa = sizePacket.sourceAddress
                val fa = sizePacket.targetAddress
                val latest = this.latestVersion
                val fileSize = this.updateFileSize
                val file = updateFile!!
                try {
                    // Opened in append mode so each chunk goes after the previous ones.
                    val outputStream = FileOutputStream(file, true)
                    val data = sizePacket.content
                    outputStream.write(data)
                    outputStream.flush()
                    outputStream.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                    // The offset is removed again on a write failure so a resent chunk with the
                    // same offset is accepted; the button and state 6 show the download as failed.
                    this.receivedPackets.remove(ByteUtils.bytesToIntBigEndian(sizePacket.colorB))
                    this.setYellowButtonRes(deviceUpdateButton, R.string.buttonDownloadFailed)
                    this.updateState = 6
                    return
                }
                // Worked example with fileSize 25000 and bufferSize 10240: a chunk at 0 of 10240
                // bytes gives sum 10240 and 14760 left, so a normal request follows; the chunk at
                // 10240 gives sum 20480 and 4520 left, which is not above 10240, so the last
                // request asks for exactly 4520 bytes.
                val sum = ByteUtils.bytesToIntBigEndian(sizePacket.colorB) + sizePacket.content.size
                if (sum >= fileSize) {
                    this.setYellowButtonRes(deviceUpdateButton, R.string.buttonUpdateFileDownloadComplete)
                    this.updateState = 7
                } else {
                    val offset = fileSize - sum
                    // Requests that are not the last one carry myApplication.encryptKey; the last
                    // one carries the remaining length as a short instead.
                    if (offset > myApplication.bufferSize) {
                        mGatewayConnectionItem.sendOta(ExtendedSecureRequest.create(
                            mGatewayConnectionItem, gateway.macAddress,
                            sa, fa,
                            0x01, latest,
                            fileData, ByteUtils.intToBytesBigEndian(sum),
                            myApplication.encryptKey
                        ))
                    } else {
                        this.showShortToast("最后一包！！！！开始位置" + sum + "" + offset + "" + fileSize)
                        mGatewayConnectionItem.sendOta(ExtendedSecureRequest.create(
                            mGatewayConnectionItem, gateway.macAddress,
                            sa, fa,
                            0x01, latest,
                            fileData, ByteUtils.intToBytesBigEndian(sum), ByteUtils.shortToBytes(offset)
                        ))
                    }
                    // Progress is truncated to an int, e.g. 20480 of 25000 is 81.92, shown as 81%.
                    this.setYellowButton(deviceUpdateButton, "" + (sum.toFloat() / fileSize.toFloat() * 100).toInt() + "%")
                    this.updateState = 4
                }
            } else {
                this.showShortToast("设备 收到了存在过的数据包，忽略")
            }
        }
    }
    /**
     * 设备升级结果处理方法
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onOTACC2530UpdateFinishEvent(event: OTACC2530UpdateFinishEvent) {
        // Handles the device's install result. Only byte index 1 of the device address is
        // compared, together with the gateway MAC. A non-zero flags byte means failure (state 9);
        // zero means done (state 10), after which a countdown dialog opens and a reboot command is
        // sent with the version from the event.
        val finishPacket = event.packet
        val gatewayMatches : Boolean = this.gateway.macAddress.contentEquals(finishPacket.baseGatewayMacAddress)
        val addressMatches : Boolean = this.device.deviceAddress[1].equals(finishPacket.deviceAddress[1])
        val factoryMatches : Boolean = this.device.factoryID.contentEquals(finishPacket.factoryID)
        val firmwareMatches : Boolean = this.device.firmwareID.contentEquals(finishPacket.firmwareID)
        if (gatewayMatches && addressMatches) {
            if (factoryMatches && firmwareMatches) {
                if(finishPacket.flags != 0x00.toByte()) {
                    this.updateState = 9
                    val deviceUpdateButton = this.findViewById<Button>(R.id.deviceEditVersionUpdate)
                    this.setGrayButtonRes(deviceUpdateButton, R.string.installFailed)
                    return
                }
                else {
                    val deviceUpdateButton = this.findViewById<Button>(R.id.deviceEditVersionUpdate)
                    this.setGrayButtonRes(deviceUpdateButton, R.string.done)
                    this.updateState = 10
                    this.countdown = 0
                    val dialogTitle = this.getString(R.string.deviceupdateoverinfor)
                    // Clicking the dialog sets countdown to 120, so the next timer tick dismisses
                    // it and stops the timer.
                    this.countdownDialog = this.showProgressRoundDialog(dialogTitle, View.OnClickListener {
                        // 点击事件
                        this.countdown = 120
                        countdownDialog?.dismiss()
                    }, true)
                    // A cancelled java.util.Timer cannot accept new tasks, so a fresh Timer
                    // replaces it before scheduling.
                    countdownTimer.cancel()
                    countdownTimer = Timer()
                    // Runs CountdownTask at once and then every 1000 ms.
                    countdownTimer.schedule(CountdownTask(), 0, 1000)
                    this.sendCommand {
                        // Switch devices not on endpoint 0x80 are addressed on endpoint 1; every
                        // other device uses its own endpoint. The same rule is used for every
                        // firmware command in this screen.
                        RebootDeviceCommand.FACTORY.create(it,
                            ByteUtils.reverseBytes2(this.device.deviceAddress),
                            if (device.isSWitch && device.endPoint != 0x80.toByte()) 0x01.toByte() else this.device.endPoint,
                            ByteUtils.reverseBytes2(this.device.factoryID),
                            ByteUtils.reverseBytes2(this.device.firmwareID),
                            ByteUtils.reverseBytes4(event.packet.deviceVersion),
                            ByteUtils.reverseBytes2(ByteUtils.shortToBytes(10))
                        )
                    }
                    return
                }
            }
            this.showShortToast("")
        }
    }

    /**
     * Answers the device's block request. startPosition is the big-endian offset and the unsigned
     * mode byte is the block length (0 to 255). The block is read from the local file and sent
     * back with ReadFirmwareBlockCommand; progress is the offset as a share of updateFileSize.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onOTACC2530UpdateGetDataEvent(event: OTACC2530UpdateGetDataEvent) {
        val infoPacket = event.packet
        val gatewayMatches : Boolean = this.gateway.macAddress.contentEquals(infoPacket.baseGatewayMacAddress)
        val addressMatches : Boolean = this.device.deviceAddress[1].equals(infoPacket.deviceAddress[1])
        val factoryMatches : Boolean = this.device.factoryID.contentEquals(infoPacket.factoryID)
        val firmwareMatches : Boolean = this.device.firmwareID.contentEquals(infoPacket.firmwareID)
        if (gatewayMatches && addressMatches) {
            if (factoryMatches && firmwareMatches) {
                val factoryID = infoPacket.factoryID
                val firmwareID = infoPacket.firmwareID
                val latest = infoPacket.deviceVersion
                val offset = infoPacket.startPosition
                val mode = infoPacket.mode
                this.logDebug("【 相关信息 】版本" + ByteUtils.bytesToIntBigEndian(latest) + "" + ByteUtils.bytesToIntBigEndian(
                    offset
                ) + "" + ByteUtils.unsignedByte(mode))
                // The file is looked up again from the identifiers and version in the request with
                // mode 0x01, instead of using updateFile, so a file downloaded earlier can be
                // served.
                val file = this.fileManager.createDeviceFile(factoryID, firmwareID, latest, 0x01, this.updateFileSize, this)
                if (file != null) {
                    if (this.updateFileSize == 0) {
                        this.updateFileSize = file.length().toInt()
                    }
                    val startTime = System.currentTimeMillis()
                    val fileStream = FileInputStream(file)
                    // Worked example: offset 5120 and mode 128 skip 5120 bytes and read 128 bytes
                    // into the buffer.
                    fileStream.skip(ByteUtils.bytesToIntBigEndian(offset).toLong())
                    val length = ByteUtils.unsignedByte(mode)
                    // The buffer starts zero-filled and read() may fill fewer bytes, so a block
                    // past the end of the file is sent with a zero tail at full length.
                    val data = ByteArray(length)
                    for (i in 0 until length) {
                        data[i] = 0x00.toByte()
                    }
                    fileStream.read(data, 0, data.size)
                    this.sendCommand {
                        ReadFirmwareBlockCommand.FACTORY.create(it,
                            ByteUtils.reverseBytes2(this.device.deviceAddress),
                            if (device.isSWitch && device.endPoint != 0x80.toByte()) 0x01.toByte() else this.device.endPoint,
                            0x00.toByte(),
                            ByteUtils.reverseBytes2(this.device.factoryID),
                            ByteUtils.reverseBytes2(this.device.firmwareID),
                            ByteUtils.reverseBytes4(latest),
                            ByteUtils.reverseBytes4(offset),
                            data.size.toByte(),
                            data
                        )
                    }
                    fileStream.close()
                    // Progress uses the requested offset, e.g. offset 10240 of 40960 gives 25,
                    // formatted by formatTwoDecimals.
                    val percentage = ByteUtils.bytesToIntBigEndian(offset).toFloat()
                    val deviceUpdateButton = this.findViewById<Button>(R.id.deviceEditVersionUpdate)
                    this.setGrayButton(deviceUpdateButton, "" + ByteUtils.formatTwoDecimals(percentage / this.updateFileSize * 100) + "%")
                    this.updateState = 8
                }
                return
            }
            this.showShortToast("")
        }
    }

    /**
     * Handles the device's update request carrying its current version. A version below
     * latestVersion starts the update; otherwise the device is recorded as up to date in the
     * label, the database and the device list task.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onOTACC2530UpdateRequestEvent(event: OTACC2530UpdateRequestEvent) {
        val requestPacket = event.packet
        val gatewayMatches : Boolean = this.gateway.macAddress.contentEquals(requestPacket.baseGatewayMacAddress)
        val addressMatches : Boolean = this.device.deviceAddress[1].equals(requestPacket.deviceAddress[1])
        val factoryMatches : Boolean = this.device.factoryID.contentEquals(requestPacket.factoryID)
        val firmwareMatches : Boolean = this.device.firmwareID.contentEquals(requestPacket.firmwareID)
        if (gatewayMatches && addressMatches) {
            if (factoryMatches && firmwareMatches) {
                val deviceVersion = requestPacket.deviceVersion

                // Big-endian comparison: device 0x00000012 (18) against latest 0x00000014 (20)
                // starts the update; with latestVersion still zero, no version is lower, so the
                // else branch runs.
                if (ByteUtils.bytesToIntBigEndian(deviceVersion) < ByteUtils.bytesToIntBigEndian(this.latestVersion)) {
                    // Without a local file the start command uses 0x98 with zero version and size;
                    // with a file it uses 0x00, latestVersion and updateFileSize.
                    if (this.updateFile == null) {
                        this.sendCommand {
                            StartFirmwareUpdateCommand.FACTORY.create(it,
                                ByteUtils.reverseBytes2(this.device.deviceAddress),
                                if (device.isSWitch && device.endPoint != 0x80.toByte()) 0x01.toByte() else this.device.endPoint,
                                0x98.toByte(),
                                ByteUtils.reverseBytes2(this.device.factoryID),
                                ByteUtils.reverseBytes2(this.device.firmwareID),
                                ByteUtils.intToBytesLittleEndian(0),
                                ByteUtils.intToBytesLittleEndian(0)
                            )
                        }
                    } else {
                        this.sendCommand {
                            StartFirmwareUpdateCommand.FACTORY.create(it,
                                ByteUtils.reverseBytes2(this.device.deviceAddress),
                                if (device.isSWitch && device.endPoint != 0x80.toByte()) 0x01.toByte() else this.device.endPoint,
                                0x00.toByte(),
                                ByteUtils.reverseBytes2(this.device.factoryID),
                                ByteUtils.reverseBytes2(this.device.firmwareID),
                                ByteUtils.reverseBytes4(this.latestVersion),
                                ByteUtils.intToBytesLittleEndian(this.updateFileSize)
                            )
                        }
                    }
                } else {
                    // Setting countdown to 120 makes a running countdown dismiss its dialog on the
                    // next tick.
                    this.countdown = 120
                    val deviceUpdateButton = this.findViewById<Button>(R.id.deviceEditVersionUpdate)
                    this.setGrayButtonRes(deviceUpdateButton, R.string.buttonCurrentVersionIsLatest)
                    val deviceVersionText = this.findViewById<TextView>(R.id.deviceEditVersionText)
                    deviceVersionText.text = ByteUtils.bytesToSpacedHex(deviceVersion)
                    this.device.deviceVersion = deviceVersion
                    this.database.updateDeviceVersion(this.device)
                    this.myApplication.restartDeviceListUpdateTask()
                }
                return
            }
            this.showShortToast("")
        }
    }


    /**
     * The settings dialog opens only when at least one parameter has been reported; commandTime
     * alone does not count. The call still falls through to the superclass either way.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.settings) {
            if (lifeHour != -1 || currLifeHour != -1 || saveState != -1 || autoRunSensorTime != -1
                || dischargeTime != -1 || baudrate != -1 || type1_10V != -1 || daylightMinDim != -1 || resetNum != -1
                || saveOffStatus != -1
            ) {
                showDeviceParamsDialog(DeviceSettingsSaver(this))
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Treats a SensorAckMessage for this gateway as a failed update check: key must equal
     * factoryID and nonce firmwareID. The update button returns to checkUpdate and a retry toast
     * is shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRemoteCheckDeviceUpdateOverTimeEvent(event: SensorAckMessage) {
        val newVer = event.packet
        if (!gateway.macAddress.contentEquals(newVer.gatewayMacAddress)) {
            return
        }
        val factoryMatches : Boolean = this.device.factoryID.contentEquals(newVer.key)
        val firmwareMatches : Boolean = this.device.firmwareID.contentEquals(newVer.nonce)
        if(factoryMatches && firmwareMatches) {
            val deviceUpdateButton = this.findViewById<Button>(R.id.deviceEditVersionUpdate)
            this.setYellowButtonRes(deviceUpdateButton, R.string.checkUpdate)
            this.showToastByResOnUi(R.string.checkUpdateFailedPleaseTryAgain)
        }
        else {
            this.showShortToast("")
        }
    }

    /**
     * Treats a SensorDataMessage for this gateway as a failed download, matched by key and nonce
     * in the same way as the update check.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRemoteGetUpdateFileOverTimeEvent(event: SensorDataMessage) {
        val packet = event.packet
        if (!gateway.macAddress.contentEquals(packet.gatewayMacAddress)) {
            return
        }
        val factoryMatches : Boolean = this.device.factoryID.contentEquals(packet.key)
        val firmwareMatches : Boolean = this.device.firmwareID.contentEquals(packet.nonce)
        if(factoryMatches && firmwareMatches) {
            // When the chunk size was 10 * 1024, it drops to smallBufferSize and the key to
            // defaultKey. Later downloads then split requests at the smaller size in
            // onDeviceUpdateSizeBackEvent.
            if (myApplication.bufferSize == 10 * 1024) {
                myApplication.bufferSize = myApplication.smallBufferSize
                myApplication.encryptKey = myApplication.defaultKey
            }
            val deviceUpdateButton = this.findViewById<Button>(R.id.deviceEditVersionUpdate)
            this.setYellowButtonRes(deviceUpdateButton, R.string.buttonDownloadFailed)
            this.updateState = 6
        }
        else {
            this.showShortToast("")
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == this.permissionRequestCode) {
            val grantResult = grantResults[0]
        }
    }

    /**
     * Labels and listeners depend on diverType: 1 relabels clear-bind as test and gives delete a
     * no-op listener; 0 wires the update button and a confirmed delete. The save, test and
     * clear-bind listeners below are set for both, so the button labelled test in mode 1 still
     * runs the clear-bind flow.
     */
    private fun bindButtons() {
        if(this.diverType == 1) {
            val deviceClearBindButton = this.findViewById<Button>(R.id.deviceEditClearBind)
            deviceClearBindButton.text = this.getString(R.string.test)
            val deviceDeleteButton = this.findViewById<Button>(R.id.deviceEditDelete)
            deviceDeleteButton.text = this.getString(R.string.seleteArea)
            val deviceDeleteButton2 = this.findViewById<Button>(R.id.deviceEditDelete)
            deviceDeleteButton2.setOnClickListener(NoOpClickListener.instance)
        }
        else if(this.diverType == 0) {
            val deviceClearBindButton = this.findViewById<Button>(R.id.deviceEditClearBind)
            deviceClearBindButton.text = this.getString(R.string.clearBind)
            val deviceDeleteButton = this.findViewById<Button>(R.id.deviceEditDelete)
            deviceDeleteButton.text = this.getString(R.string.delete)
            val deviceUpdateButton = this.findViewById<Button>(R.id.deviceEditVersionUpdate)
            deviceUpdateButton.setOnClickListener(UpdateClickListener(this))
            val deviceDeleteButton2 = this.findViewById<Button>(R.id.deviceEditDelete)
            deviceDeleteButton2.setOnClickListener {
                showMessageDialog(getString(R.string.areYouSureDeleteDevice),
                    object : PanelLifecycle() {
                        override fun onClose() {
                            // Type 11 devices need a second confirmation before deletion.
                            if(device.deviceType == 11) {
                                showMessageDialog(getString(R.string.remotecontrolbindinfor),
                                    object : PanelLifecycle() {
                                        override fun onClose() {
                                            deleteDevice()
                                        }
                                    })
                            } else {
                                deleteDevice()
                            }
                        }
                    })
            }
        }
        val deviceSaveButton = this.findViewById<Button>(R.id.deviceEditSave)
        deviceSaveButton.setOnClickListener(NameSaveClickListener(this))
        val testButton = this.findViewById<Button>(R.id.deviceEditTest)
        testButton.setOnClickListener {
            // Type 11 devices need a confirmation before testing.
            if(device.deviceType == 11) {
                showMessageDialog(getString(R.string.remotecontrolbindinfor),
                    object : PanelLifecycle() {
                        override fun onClose() {
                            testDevice()
                        }
                    })
            } else {
                testDevice()
            }
        }

        val clearBindButton = this.findViewById<Button>(R.id.deviceEditClearBind)
        clearBindButton.setOnClickListener(ClearBindClickListener())
    }

    /**
     * Skipped on remote gateways. The query is sent when version or factory ID is zero; when both
     * are set it is still sent if firmware ID is zero or if a device on endpoint 0x22 or 0x80 has
     * a power rating of 0 or above Device.MAX_POWER. Example: version 0x12, factory 0x0001 and
     * firmware 0x0000 sends the query.
     */
    private fun queryDeviceState() {
        if (mGatewayConnectionItem.isRemote) return
        // 版本、厂商、固件信息不全或额定功率异常时查询设备信息
        if (ByteUtils.bytesToIntBigEndian(device.deviceVersion) != 0x00
            && ByteUtils.bytesToShort(device.factoryID) != 0x00) {
            val isPowerRatingInvalid = (device.endPoint == 0x22.toByte() || device.endPoint == 0x80.toByte())
                    && (device.powerRating == 0 || device.powerRating > Device.MAX_POWER)
            if (!isPowerRatingInvalid && ByteUtils.bytesToShort(device.firmwareID) != 0x00) return
        }
        sendCommand {
            val isSpecialEndPoint : Boolean = device.endPoint == 0x80.toByte()
            // Devices on endpoint 0x80 or 0x22 are queried on their own endpoint; other switch
            // devices use endpoint 1.
            if (isSpecialEndPoint || device.endPoint == 0x22.toByte()) {
                CommandPacket.createSequenced(it,
                    device.deviceAddress,
                    device.endPoint,
                    byteArrayOf(0x00.toByte(), 0x19),
                    0x00.toByte(), 0x00.toByte(), 1.toByte(), 0x00.toByte(), 0x00.toByte(),
                    ByteArray(0), ByteArray(0)).setIsNoCommandOrder(device.deviceAddress)
            } else {
                CommandPacket.createSequenced(it,
                    device.deviceAddress,
                    if (device.isSWitch && device.endPoint != 0x80.toByte()) 0x01 else device.endPoint,
                    byteArrayOf(0x00.toByte(), 0x19),
                    0x00.toByte(), 0x00.toByte(), 1.toByte(), 0x00.toByte(), 0x00.toByte(),
                    ByteArray(0), ByteArray(0)).setIsNoCommandOrder(device.deviceAddress)
            }
        }
    }

    /**
     * Takes the shared DatabaseFileManager instance used by the firmware handlers.
     */
    private fun initFileManager() {
        this.fileManager = DatabaseFileManager.getInstance()
    }

    /**
     * Builds an InetAddress from the gateway's ip1 bytes and starts the remote server on the
     * gateway port; onDestroy stops it.
     */
    private fun initGatewayAddress() {
        val address = this.gateway.ip1
        var inetAddress: InetAddress
        inetAddress = if (address.size >= 0 && address[0].toInt() != 0) {
            var getIp = ByteUtils.bytesToStringWithoutNul(address)
            if(getIp != "" && getIp != ""){
                getIp = ""
            }
            InetAddress.getByName(getIp)
        } else {
            InetAddress.getByName("")
        }
        showShortToast("gateway.port " + this.gateway.port)

        this.manager2.startRemoteServer(inetAddress, this.gateway.port)
    }

    /**
     * finish() only marks the activity to close and does not return, so the checks below keep
     * running after it; onCreate tests isFinishing afterwards.
     */
    private fun loadIntentData() {
        this.diverType = this.intent.getIntExtra("diverType", -1)
        if (this.diverType == -1) {
            finish()
        }

        if (this.diverType == 0 || this.diverType == 1) {
            if (this.intent.hasExtra("Device")) {
                this.device = this.intent.getSerializableExtra("Device") as Device
                // The connection is found by the device's gateway database index; a missing one
                // closes the screen with the gatewayOffline toast.
                val gatewayConnection = this.manager2.getGatewayByIndex(device.gatewayDatabaseIndex)
                if (gatewayConnection == null) {
                    showToastByResOnUi(R.string.gatewayOffline)
                    finish()
                } else {
                    mGatewayConnectionItem = gatewayConnection
                    gateway = gatewayConnection.gatewayInfo
                }
                // A device whose num is zero is replaced by the database entry with the same
                // gateway index, address and endpoint, or kept when none is found.
                if (ByteUtils.bytesToShort(this.device.num) == 0) {
                    showShortToast("序号为0！从数据库查询序号")
                    this.device = this.database.findDeviceByAddress(this.device.gatewayDatabaseIndex,
                        this.device.deviceAddress, this.device.endPoint) ?: this.device
                }
            } else {
                finish()
            }
        } else {
            finish()
        }
    }


    /**
     * diverType 1 gets the addDevice title, 0 the editDevice title.
     */
    private fun setScreenTitle() {
        if (this.diverType == 1) {
            this.setTitle(R.string.addDevice)
        } else if (this.diverType == 0) {
            this.setTitle(R.string.editDevice)
        }
    }

    /**
     * Fills the static fields, then decides button visibility, then sends the device's state
     * query. The name watcher is added before setText, so filling the name already sets
     * isNameEdited.
     */
    private fun bindDeviceViews() {
        val deviceEditDeviceName = this.findViewById<EditText>(R.id.deviceEditDeviceName)
        deviceEditDeviceName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                if(isNameEdited == false){
                    isNameEdited = true
                }
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                val input = s.toString()
                // Kotlin toByteArray encodes as UTF-8, so 9 Chinese characters (27 bytes) set the
                // flag while 24 ASCII letters do not.
                isNeedSave = (input.toByteArray().size > 24)
            }
        })

        val deviceEditTypeImage = this.findViewById<ImageView>(R.id.deviceEditTypeImage)
        deviceEditTypeImage.setImageResource(this.device.displayImageID)
        val deviceEditTypeName = this.findViewById<TextView>(R.id.deviceEditTypeName)
        deviceEditTypeName.text = Device.getDeviceTypeName(this, this.device.deviceType)
        if(this.device.deviceName == null) {
            deviceEditDeviceName.setText(Device.getDefaultDisplayName(this, this.device))
        } else {
            val displayName = ByteUtils.bytesToString(this.device.deviceName)
            deviceEditDeviceName.setText(ByteUtils.trimNul(displayName))
        }
        // Captured after setText so isNameChanged compares against the text actually shown.
        this.originalName = deviceEditDeviceName.text.toString()

        if(this.device.deviceVersion == null){
            val deviceEditVersionText = this.findViewById<TextView>(R.id.deviceEditVersionText)
            deviceEditVersionText.text = this.getString(R.string.unknownVersion)
        }else{
            val deviceEditVersionText = this.findViewById<TextView>(R.id.deviceEditVersionText)
            deviceEditVersionText.text = ByteUtils.bytesToSpacedHex(this.device.deviceVersion)
        }
        val deviceEditNetworkAddress = this.findViewById<TextView>(R.id.deviceEditNetworkAddress)
        deviceEditNetworkAddress.text = this.device.addressHexStr
        val deviceEditMacAddress = this.findViewById<TextView>(R.id.deviceEditMacAddress)
        deviceEditMacAddress.text = ByteUtils.bytesToSpacedHex(this.device.macAddress)

        // Clear-bind shows only for devices that can bind others or type 18, and only on a local
        // gateway.
        if(!this.device.isCanBindOtherDevice && this.device.deviceType != 18) {
            val clearBindButton = this.findViewById<Button>(R.id.deviceEditClearBind)
            clearBindButton.visibility = View.GONE
        } else {
            if(!this.mGatewayConnectionItem.isRemote) {
                this.findViewById<Button>(R.id.deviceEditClearBind).visibility = View.VISIBLE
            } else {
                this.findViewById<Button>(R.id.deviceEditClearBind).visibility = View.GONE
            }
        }

        if(mGatewayConnectionItem.isRemote) {
            this.findViewById<Button>(R.id.deviceEditDelete).visibility = View.GONE
            this.findViewById<Button>(R.id.deviceEditSave).visibility = View.GONE
            this.findViewById<Button>(R.id.deviceEditVersionUpdate).visibility = View.GONE
        }else{
            this.findViewById<Button>(R.id.deviceEditVersionUpdate).visibility = View.VISIBLE
        }

        // Update visibility: hidden for types 11 and 15, 721 devices and remote gateways;
        // otherwise for versions 11 and 12 and per type. For example a type 10 device at version
        // 12 is hidden by the first version check, while one at version 13 keeps the button.
        if(this.device.deviceType == 11 || this.device.deviceType == 15 || this.device.is721) {
            this.findViewById<Button>(R.id.deviceEditVersionUpdate).visibility = View.GONE
        } else if(mGatewayConnectionItem.isRemote) {
            this.findViewById<Button>(R.id.deviceEditVersionUpdate).visibility = View.GONE
        } else {
            val deviceUpdateButton = this.findViewById<Button>(R.id.deviceEditVersionUpdate)
            if(ByteUtils.bytesToIntBigEndian(this.device.deviceVersion) == 11 || ByteUtils.bytesToIntBigEndian(this.device.deviceVersion) == 12) {
                deviceUpdateButton.visibility = View.GONE
            } else {
                val deviceType = this.device.deviceType
                if(deviceType == 3) {
                    val version = ByteUtils.bytesToIntBigEndian(this.device.deviceVersion)
                    if(version in 10..13) {
                        this.findViewById<Button>(R.id.deviceEditVersionUpdate).visibility = View.GONE
                    }
                } else if(deviceType == 18) {
                    this.findViewById<Button>(R.id.deviceEditVersionUpdate).visibility = View.GONE
                } else {
                    when(deviceType) {
                        6,7,8,9 -> {
                            this.findViewById<Button>(R.id.deviceEditVersionUpdate).visibility = View.GONE
                        }
                        10 -> {
                            if(ByteUtils.bytesToIntBigEndian(this.device.deviceVersion) < 13) {
                                this.findViewById<Button>(R.id.deviceEditVersionUpdate).visibility = View.GONE
                            }
                        }
                        14 -> {
                            if(this.device.isNoCanUpdateSwitch) {
                                this.findViewById<Button>(R.id.deviceEditVersionUpdate).visibility = View.GONE
                            }
                        }
                        2, 12, 13, 20001, 20002, 30001, 30002 -> {
                            if(ByteUtils.bytesToIntBigEndian(this.device.deviceVersion) < 13) {
                                this.findViewById<Button>(R.id.deviceEditVersionUpdate).visibility = View.GONE
                            }
                        }
                    }
                }
            }
        }
        // Runs after the per-type rules, so endpoints 0x80 or 0x22 at version 3 or below hide the
        // button whatever those rules decided.
        if(this.device.endPoint == 0x80.toByte() || this.device.endPoint == 0x22.toByte()) {
            if (ByteUtils.bytesToIntBigEndian(this.device.deviceVersion) <= 3) {
                this.findViewById<Button>(R.id.deviceEditVersionUpdate).visibility = View.GONE
            }
        }

        val deviceName = this.findViewById<TextView>(R.id.deviceInGatewayName)
        deviceName.text = mGatewayConnectionItem.gatewayNameText

        // State query: only for non-group devices at version 3 or above on a local gateway; every
        // other case hides the save-state layout. The layout shows again only when
        // onDeviceSaveStateEvent receives a reply.
        if(!this.device.isGroup) {
            if (ByteUtils.bytesToIntBigEndian(this.device.deviceVersion) >= 3) {
                if (!mGatewayConnectionItem.isRemote) {
                    val device = this.device
                    val deviceType = device.deviceType
                    if(deviceType != 3 && deviceType != 18) {
                        if(device.deviceType == 15) {
                            sendCommand {
                                CommandPacket.createSequenced(it,
                                    device.deviceAddress,
                                    device.endPoint,
                                    byteArrayOf(0xFF.toByte(), 0xEE.toByte()),
                                    0x00.toByte(), 0x00.toByte(), 1.toByte(), 0x00.toByte(), 0x00.toByte(),
                                    ByteArray(0), ByteArray(0)).setIsNoCommandOrder(device.deviceAddress)
                            }
                        } else if (device.deviceType == 16) {
                            sendCommand {
                                CommandPacket.createSequenced(it,
                                    device.deviceAddress,
                                    device.endPoint,
                                    byteArrayOf(0xFF.toByte(), 0xEE.toByte()),
                                    0x00.toByte(), 0x00.toByte(), 1.toByte(), 0x00.toByte(), 0x00.toByte(),
                                    ByteArray(0), ByteArray(0)).setIsNoCommandOrder(device.deviceAddress)
                            }
                        } else if (device.deviceType != 6 && device.deviceType != 7
                            && device.deviceType != 8 && device.deviceType != 9) {
                            // Below version 6 an AckPacket is sent instead of the query; from
                            // version 6 up, both sides of each isDischargeType split build the
                            // same query packet.
                            if(ByteUtils.bytesToIntBigEndian(device.deviceVersion) < 6) {
                                mGatewayConnectionItem.sendPacket(AckPacket.create(mGatewayConnectionItem,
                                    device.deviceAddress, device.endPoint)
                                    .setIsNoCommandOrder(device.deviceAddress))
                            } else if(ByteUtils.bytesToIntBigEndian(device.deviceVersion) >= 18) {
                                if(device.isDischargeType) {
                                    sendCommand {
                                        CommandPacket.createSequenced(it,
                                            device.deviceAddress,
                                            device.endPoint,
                                            byteArrayOf(0xFF.toByte(), 0xEE.toByte()),
                                            0x00.toByte(), 0x00.toByte(), 1.toByte(), 0x00.toByte(), 0x00.toByte(),
                                            ByteArray(0), ByteArray(0)).setIsNoCommandOrder(device.deviceAddress)
                                    }
                                } else {
                                    sendCommand {
                                        CommandPacket.createSequenced(it,
                                            device.deviceAddress,
                                            device.endPoint,
                                            byteArrayOf(0xFF.toByte(), 0xEE.toByte()),
                                            0x00.toByte(), 0x00.toByte(), 1.toByte(), 0x00.toByte(), 0x00.toByte(),
                                            ByteArray(0), ByteArray(0)).setIsNoCommandOrder(device.deviceAddress)
                                    }
                                }
                            } else if(ByteUtils.bytesToIntBigEndian(device.deviceVersion) >= 11) {
                                if(device.isDischargeType) {
                                    sendCommand {
                                        CommandPacket.createSequenced(it,
                                            device.deviceAddress,
                                            device.endPoint,
                                            byteArrayOf(0xFF.toByte(), 0xEE.toByte()),
                                            0x00.toByte(), 0x00.toByte(), 1.toByte(), 0x00.toByte(), 0x00.toByte(),
                                            ByteArray(0), ByteArray(0)).setIsNoCommandOrder(device.deviceAddress)
                                    }
                                } else {
                                    sendCommand {
                                        CommandPacket.createSequenced(it,
                                            device.deviceAddress,
                                            device.endPoint,
                                            byteArrayOf(0xFF.toByte(), 0xEE.toByte()),
                                            0x00.toByte(), 0x00.toByte(), 1.toByte(), 0x00.toByte(), 0x00.toByte(),
                                            ByteArray(0), ByteArray(0)).setIsNoCommandOrder(device.deviceAddress)
                                    }
                                }
                            } else {
                                if(device.isDischargeType) {
                                    sendCommand {
                                        CommandPacket.createSequenced(it,
                                            device.deviceAddress,
                                            device.endPoint,
                                            byteArrayOf(0xFF.toByte(), 0xEE.toByte()),
                                            0x00.toByte(), 0x00.toByte(), 1.toByte(), 0x00.toByte(), 0x00.toByte(),
                                            ByteArray(0), ByteArray(0)).setIsNoCommandOrder(device.deviceAddress)
                                    }
                                } else {
                                    sendCommand {
                                        CommandPacket.createSequenced(it,
                                            device.deviceAddress,
                                            device.endPoint,
                                            byteArrayOf(0xFF.toByte(), 0xEE.toByte()),
                                            0x00.toByte(), 0x00.toByte(), 1.toByte(), 0x00.toByte(), 0x00.toByte(),
                                            ByteArray(0), ByteArray(0)).setIsNoCommandOrder(device.deviceAddress)
                                    }
                                }
                            }
                        } else {  // 类型6、7、8、9
                            // Types 6 to 9, 18 and 3 hide the save-state layout and are queried
                            // only from version 6 up.
                            hideSaveStateLayout()
                            if(ByteUtils.bytesToIntBigEndian(device.deviceVersion) >= 6) {
                                sendCommand {
                                    CommandPacket.createSequenced(it,
                                        device.deviceAddress,
                                        device.endPoint,
                                        byteArrayOf(0xFF.toByte(), 0xEE.toByte()),
                                        0x00.toByte(), 0x00.toByte(), 1.toByte(), 0x00.toByte(), 0x00.toByte(),
                                        ByteArray(0), ByteArray(0)).setIsNoCommandOrder(device.deviceAddress)
                                }
                            }
                        }
                    } else if(deviceType == 18) {  // 类型18
                        hideSaveStateLayout()
                        if(ByteUtils.bytesToIntBigEndian(device.deviceVersion) >= 6) {
                            sendCommand {
                                CommandPacket.createSequenced(it,
                                    device.deviceAddress,
                                    device.endPoint,
                                    byteArrayOf(0xFF.toByte(), 0xEE.toByte()),
                                    0x00.toByte(), 0x00.toByte(), 1.toByte(), 0x00.toByte(), 0x00.toByte(),
                                    ByteArray(0), ByteArray(0)).setIsNoCommandOrder(device.deviceAddress)
                            }
                        }
                    } else {  // 类型3
                        hideSaveStateLayout()
                        if(ByteUtils.bytesToIntBigEndian(device.deviceVersion) >= 18) {
                            sendCommand {
                                CommandPacket.createSequenced(it,
                                    device.deviceAddress,
                                    device.endPoint,
                                    byteArrayOf(0xFF.toByte(), 0xEE.toByte()),
                                    0x00.toByte(), 0x00.toByte(), 1.toByte(), 0x00.toByte(), 0x00.toByte(),
                                    ByteArray(0), ByteArray(0)).setIsNoCommandOrder(device.deviceAddress)
                            }
                        } else if(ByteUtils.bytesToIntBigEndian(device.deviceVersion) >= 6) {
                            sendCommand {
                                CommandPacket.createSequenced(it,
                                    device.deviceAddress,
                                    device.endPoint,
                                    byteArrayOf(0xFF.toByte(), 0xEE.toByte()),
                                    0x00.toByte(), 0x00.toByte(), 1.toByte(), 0x00.toByte(), 0x00.toByte(),
                                    ByteArray(0), ByteArray(0)).setIsNoCommandOrder(device.deviceAddress)
                            }
                        }
                    }
                } else {  // 远程模式
                    hideSaveStateLayout()
                }
            } else {
                this.hideSaveStateLayout()
            }
        } else {
            this.hideSaveStateLayout()
        }
    }

    /**
     * True only when the field was touched and its text now differs from originalName; typing
     * "Lamp2" and back to "Lamp" gives false.
     */
    fun isNameChanged() : Boolean = isNameEdited && this.originalName != this.findViewById<EditText>(R.id.deviceEditDeviceName).text.toString()

    /**
     * Makes the save-state row visible and clickable. Each call replaces both listeners; a click
     * on the row calls performClick on the checkbox, which toggles it and fires the checked
     * listener.
     */
    private fun showSaveStateLayout() {
        val deviceSaveStateLayout = this.findViewById<FrameLayout>(R.id.deviceEditIsSaveStateLayout)
        deviceSaveStateLayout.visibility = View.VISIBLE
        this.findViewById<FrameLayout>(R.id.deviceEditIsSaveStateLayout).isClickable = true
        this.findViewById<FrameLayout>(R.id.deviceEditIsSaveStateLayout).isFocusable = true
        this.findViewById<FrameLayout>(R.id.deviceEditIsSaveStateLayout).alpha = 1.0f
        findViewById<FrameLayout>(R.id.deviceEditIsSaveStateLayout).setOnClickListener {
            findViewById<CheckBox>(R.id.deviceEditIsSaveStateCheckBox).performClick()
        }
        this.findViewById<CheckBox>(R.id.deviceEditIsSaveStateCheckBox).setOnCheckedChangeListener { checkBox, isChecked ->
            this.isSwitchStateEdited = true
        }
    }

    private fun hideSaveStateLayout() {
        val deviceSaveStateLayout = this.findViewById<FrameLayout>(R.id.deviceEditIsSaveStateLayout)
        deviceSaveStateLayout.visibility = View.GONE
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_device_edit
    }

    /**
     * Disables the test button for 3 seconds through mRefreshCallback, then sends a timed command
     * that expects no reply.
     */
    private fun testDevice() {
        handler2.postDelayed(mRefreshCallback, 3000)
        val testButton = this.findViewById<Button>(R.id.deviceEditTest)
        testButton.setEnabled(false)
        findViewById<Button>(R.id.deviceEditTest).setBackgroundResource(R.drawable.button_gray)
        this.sendCommandDirect {
            CommandPacket.createTimed(it,
                device.deviceAddress,
                device.endPoint,
                0x00.toByte(),
                1.toByte(),
                0x00.toByte(),
                2).setIsNoDataReturn(true)
        }
    }


    /**
     * The block schedules the device task with the gateway index and num and requests finish()
     * before building the delete packet; finish() does not stop the block, so the packet is still
     * returned and sent.
     */
    private fun deleteDevice() {
        this.sendCommand {
            this.myApplication
                    .scheduleDeviceTask(
                            this.device.gatewayDatabaseIndex,
                            this.device.num)
            finish()
            CommandRetweetDeleteDevice.create(
                    it,
                    this.device.deviceAddress,
                    this.device.macAddress,
                    this.device.num)
        }
    }

    /**
     * Runs on the Timer thread. Started at 0, it counts to 120 in the tick at about 119 s and
     * dismisses the dialog and stops the timer in the tick at about 120 s.
     */
    private inner class CountdownTask : TimerTask() {
        override fun run() {
            if (countdown < 120) {
                countdown = countdown + 1
            } else {
                countdownDialog?.dismiss()
                try {
                    countdownTimer.purge()
                    countdownTimer.cancel()
                } catch (e: Exception) {

                }
            }
        }
    }

    /**
     * Runs the block with the current connection and sends the packet it returns.
     */
    private fun sendCommandDirect(block: (GatewayConnection) -> BasePacket) {
        mGatewayConnectionItem.sendPacket(block.invoke(mGatewayConnectionItem))
    }

    /**
     * The block runs before sending, so side effects inside it, as in deleteDevice, happen first.
     */
    fun sendCommand(block: (GatewayConnection) -> BasePacket) {
        mGatewayConnectionItem.sendPacket(block.invoke(mGatewayConnectionItem))
    }

    // 绑定
    inner class ClearBindClickListener : View.OnClickListener {
        /**
         * Opens the clear-bind confirmation; ClearBindAction runs when it closes.
         */
        override fun onClick(v: View?) {
            showMessageDialog(getString(R.string.areYouSureclearbindinfor), ClearBindAction())
        }

        /**
         * Chooses the clearing command by device type: types 5, 3, 13, 30001 and 50001 send a
         * scene-bind clear; 6 to 9, 15 and 16 a channel-address clear; 11 asks again first; 18
         * sends the unbind value. Other types send nothing and keep the button enabled.
         */
        inner class ClearBindAction : PanelLifecycle() {
            override fun onClose() {
                val deviceType = device.deviceType

                if (deviceType == 5 ||deviceType == 3 || deviceType == 13 || deviceType == 30001 || deviceType == 50001) {
                    // The button stays disabled and grey until mClearBindCallback runs 3 seconds
                    // later.
                    handler2.postDelayed(mClearBindCallback, 3000)
                    findViewById<Button>(R.id.deviceEditClearBind).isEnabled = false
                    findViewById<Button>(R.id.deviceEditClearBind).setBackgroundResource(R.drawable.button_gray)

                    sendCommand(SendClearBindOrder())
                } else if (deviceType == 6 || deviceType == 7 || deviceType == 8 || deviceType == 9 || deviceType == 15 || deviceType == 16) {
                    handler2.postDelayed(mClearBindCallback, 3000)
                    findViewById<Button>(R.id.deviceEditClearBind).isEnabled = false
                    findViewById<Button>(R.id.deviceEditClearBind).setBackgroundResource(R.drawable.button_gray)

                    sendCommand(SendSceneClearOrder())
                } else if (deviceType == 11) {
                    showMessageDialog(getString(R.string.remotecontrolbindinfor), RemoteControlBindAction())
                } else if (deviceType == 18) {
                    handler2.postDelayed(mClearBindCallback, 3000)
                    findViewById<Button>(R.id.deviceEditClearBind).isEnabled = false
                    findViewById<Button>(R.id.deviceEditClearBind).setBackgroundResource(R.drawable.button_gray)

                    // 6路触屏开关 先清地址
                    if (device.isSixSceneTouchPanelWithScreen) {
                        // Sent before the unbind command, so on touch panels with a screen the
                        // channel addresses are cleared first.
                        mGatewayConnectionItem.sendPacket(
                            SetChannelAddressesCommand.FACTORY.create(
                                mGatewayConnectionItem,
                                device.deviceAddress,
                                device.endPoint,
                                ByteBuffers.twoBytes,
                                0,
                                ByteBuffers.twoBytes,
                                0,
                                ByteBuffers.twoBytes,
                                0,
                                ByteBuffers.twoBytes,
                                0
                            ).setIsNoCommandOrder(device.deviceAddress)
                        )
                    }
                    
                    sendCommand(SendUnbindOrder())
                }
            }

            /**
             * Builds a SceneBindCommand with all four slots set to ByteBuffers.twoBytes and 0.
             */
            inner class SendClearBindOrder : (GatewayConnection) -> BasePacket {
                override fun invoke(connection: GatewayConnection): BasePacket =
                    SceneBindCommand.factory.create(
                        connection,
                        device.deviceAddress,
                        device.endPoint,
                        ByteBuffers.twoBytes,
                        0,
                        ByteBuffers.twoBytes,
                        0,
                        ByteBuffers.twoBytes,
                        0,
                        ByteBuffers.twoBytes,
                        0
                    ).setIsNoCommandOrder(device.deviceAddress)
            }

            /**
             * Builds a ValuePacket with the single value 63 and length 1.
             */
            inner class SendUnbindOrder : (GatewayConnection) -> BasePacket {
                override fun invoke(connection: GatewayConnection): BasePacket =
                    ValuePacket.create(
                        connection,
                        device.deviceAddress,
                        device.endPoint,
                        byteArrayOf(63.toByte()),
                        1
                    ).setIsNoCommandOrder(device.deviceAddress)

            }

            /**
             * Builds a SetChannelAddressesCommand with all four slots set to ByteBuffers.twoBytes
             * and 0.
             */
            inner class SendSceneClearOrder : (GatewayConnection) -> BasePacket {
                override fun invoke(connection: GatewayConnection): BasePacket =
                    SetChannelAddressesCommand.FACTORY.create(
                        connection,
                        device.deviceAddress,
                        device.endPoint,
                        ByteBuffers.twoBytes,
                        0,
                        ByteBuffers.twoBytes,
                        0,
                        ByteBuffers.twoBytes,
                        0,
                        ByteBuffers.twoBytes,
                        0
                    ).setIsNoCommandOrder(device.deviceAddress)
            }

            /**
             * Runs after the second confirmation for type 11 devices; disables the button the same
             * way before sending.
             */
            inner class RemoteControlBindAction : PanelLifecycle() {
                override fun onClose() {
                    handler2.postDelayed(mClearBindCallback, 3000)
                    findViewById<Button>(R.id.deviceEditClearBind).isEnabled = false
                    findViewById<Button>(R.id.deviceEditClearBind).setBackgroundResource(R.drawable.button_gray)

                    sendCommand(SendRemoteClearOrder())
                }

                /**
                 * Builds the same channel-address clear as SendSceneClearOrder for the
                 * remote-control case.
                 */
                inner class SendRemoteClearOrder : (GatewayConnection) -> BasePacket {
                    override fun invoke(connection: GatewayConnection): BasePacket =
                        SetChannelAddressesCommand.FACTORY.create(
                            connection,
                            device.deviceAddress,
                            device.endPoint,
                            ByteBuffers.twoBytes,
                            0,
                            ByteBuffers.twoBytes,
                            0,
                            ByteBuffers.twoBytes,
                            0,
                            ByteBuffers.twoBytes,
                            0
                        ).setIsNoCommandOrder(device.deviceAddress)

                }
            }

        }

    }
}
