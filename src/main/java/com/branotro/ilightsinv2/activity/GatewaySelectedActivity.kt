/*
 * Lists gateways for the user to pick. Outside backup mode it returns the picked gateway's
 * database index to the caller. In backup mode it copies everything stored for an old gateway onto
 * a new gateway that has no devices. There, a worker thread started from initData reads the old
 * gateway's devices, groups, bind pairs, accounts, scenes, areas and timers from the database into
 * this activity's lists and maps. Picking a target leads through two message dialogs to a channel
 * packet; once the target echoes the old channel and PAN id, BackupCallback sends the data stage
 * by stage: devices, groups, binds, accounts, scenes, areas, timers. Each stage is started by the
 * EventBus event that ends the previous one.
 */
package com.branotro.ilightsinv2.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.base.BaseRecyclerToolbarActivity
import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.data.DataRecords.BindPair
import com.branotro.ilightsinv2.device.Gateway
import com.branotro.ilightsinv2.device.AreaInfo
import com.branotro.ilightsinv2.device.Device
import com.branotro.ilightsinv2.device.GatewayConfig
import com.branotro.ilightsinv2.device.Scene
import com.branotro.ilightsinv2.device.Timer2
import com.branotro.ilightsinv2.dialog.PanelLifecycle
import com.branotro.ilightsinv2.dialog.RoundProgressDialog
import com.branotro.ilightsinv2.message.BackupAreaDeviceIsOKEvent
import com.branotro.ilightsinv2.message.BackupBindSettingIsOKEvent
import com.branotro.ilightsinv2.message.BackupDeviceIsOKEvent
import com.branotro.ilightsinv2.message.BackupFailedEvent
import com.branotro.ilightsinv2.message.BackupGroupIsOKEvent
import com.branotro.ilightsinv2.message.BackupSceneDeviceIsOKEvent
import com.branotro.ilightsinv2.message.BackupSubAccountIsOKEvent
import com.branotro.ilightsinv2.message.BackupTimerDeviceIsOKEvent
import com.branotro.ilightsinv2.message.SceneTimerListUpdateEvent
import com.branotro.ilightsinv2.message.GatewayDataChangedMessage
import com.branotro.ilightsinv2.message.IndexedPacketMessage
import com.branotro.ilightsinv2.message.PositionSpecChangedMessage
import com.branotro.ilightsinv2.message.DataRestoredEvent
import com.branotro.ilightsinv2.command2.AreaConfigPacket
import com.branotro.ilightsinv2.command2.SceneBindPacket
import com.branotro.ilightsinv2.command2.SetAccountPacket
import com.branotro.ilightsinv2.command2.SetChannelPacket
import com.branotro.ilightsinv2.command2.SetDeviceOrGroupDataPacket
import com.branotro.ilightsinv2.command2.SetGroupPacket
import com.branotro.ilightsinv2.command2.SetScenePacket
import com.branotro.ilightsinv2.command2.TimerSet
import com.branotro.ilightsinv2.g.message.DeviceInfo
import com.branotro.ilightsinv2.g.message.NamedPacket
import com.branotro.ilightsinv2.g.message.SceneDevice
import com.branotro.ilightsinv2.util.DeviceSorter
import com.branotro.ilightsinv2.util.ByteBuffers
import com.branotro.ilightsinv2.util.ByteUtils
import com.branotro.ilightsinv2.util.ListUtils
import com.branotro.ilightsinv2.viewholder.DeviceHolder
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Collections

class GatewaySelectedActivity : BaseRecyclerToolbarActivity() {
    /**
     * True when started with the GatewayBackup extra. It makes rows come from mGatewayList instead
     * of mDisplayList, and a tap starts the copy instead of returning an index.
     */
    private var isBackup = false
    /**
     * Target of the copy. It is set only when the offline warning closes, and every BackupCallback
     * packet goes through it.
     */
    private var mSelectedGateway: GatewayConnection? = null
    /**
     * Channel of the old gateway, read from byte 2 of its wirelessVersion. It is sent to the
     * target and later compared with the target's reply.
     */
    private var wirelessChannel = 0
    private lateinit var oldGateway: GatewayConfig
    /**
     * Stays 0 unless a GatewayConfig extra arrived in backup mode. initData starts the loader
     * thread only when it is above 0.
     */
    private var oldGatewayIndex = 0
    /**
     * Database index of the account whose num is 0 or 1. If several accounts match, the last one
     * in accountList wins. It is handed to the target connection only after a successful copy.
     */
    private var defaultAccountIndex = 0
    private var newGatewayIndex = 0 //选择的gateway index
    /**
     * Packet totals precomputed by the loaders. Groups, accounts and areas count 2 packets for
     * lists over 70 entries and 1 otherwise. Timers count one packet per 10 devices.
     */
    private var groupPackageCount = 0
    private var accountPackageCount = 0
    private var areaPackageCount = 0
    private var timerPackageCount = 0
    private var mViewCache: HashMap<Int, View?>? = null
    /**
     * Rows outside backup mode, replaced by the gateways from manager2 in initData.
     */
    private var mDisplayList = ArrayList<GatewayConnection>()
    /**
     * Rows in backup mode: only gateways that pass the version check and have no devices stored
     * under their index.
     */
    private var mGatewayList = ArrayList<GatewayConnection>()
    /**
     * Replaced in backup mode by the first two bytes of the old gateway's wirelessVersion. It must
     * match the panID in the target's reply before the copy proceeds.
     */
    private var panId = byteArrayOf(
        0, 0
    )
    /**
     * Filler for bound slots whose device index finds no row, so every list in bindDeviceMap keeps
     * exactly five entries.
     */
    private val emptyDevice = Device()
    /**
     * Every device of the old gateway, sent first by sendDeviceList.
     */
    private var areaDeviceList = ArrayList<Device>()
    /**
     * The group maps are all keyed by the group's device database index. They hold the group
     * number, the group's own device row, and its members as address/endpoint packets.
     */
    private var groupIdSet = HashSet<Int>()
    private var groupValueMap = HashMap<Int, Byte>()
    private var groupDeviceMap = HashMap<Int, Device>()
    private val groupDeviceListMap = HashMap<Int, ArrayList<NamedPacket>>()
    /**
     * Bind pairs of the old gateway. bindDeviceMap maps each pair's master device index to
     * [master, bound1, bound2, bound3, bound4].
     */
    private var bindPairList = ArrayList<BindPair>()
    private val bindDeviceMap = HashMap<Int, ArrayList<Device>>()
    /**
     * Filled by loadAccountDevices. The scene, area and timer loaders walk it to find the accounts
     * with num 0 or 1.
     */
    private var accountList = ArrayList<Gateway>()
    private val accountDeviceMap = HashMap<Int, ArrayList<NamedPacket>>()
    /**
     * sceneList, areaList and timerList are replaced for each account with num 0 or 1, so after
     * loading they hold only the last such account's entries. Their maps keep entries from every
     * such account.
     */
    private var sceneList = ArrayList<Scene>()
    private val sceneDeviceMap = HashMap<Int, ArrayList<SceneDevice>>()
    private var areaList = ArrayList<AreaInfo>()
    private val areaDeviceMap = HashMap<Int, ArrayList<NamedPacket>>()
    private var timerList = ArrayList<Timer2>()
    private val timerDeviceMap = HashMap<Int, ArrayList<DeviceInfo>>()
    /**
     * The same password bytes go into every copied sub-account packet.
     */
    private val passwordByte = ByteUtils.stringToBytes("00000000", 16)
    /**
     * Created anew each time the offline warning closes. The backup event handlers forward every
     * stage to whichever instance was made last.
     */
    private lateinit var mCallback: BackupCallback
    /**
     * Must follow isBackup the same way bindViewHolder does, or positions would index the wrong
     * list.
     */
    override fun getItemCount(): Int {
        return if (isBackup) {
            mGatewayList.size
        } else {
            mDisplayList.size
        }

    }


    /**
     * First of two dialogs before a copy. Closing it opens the offline warning for the same
     * gateway.
     */
    private fun confirmCopyGateway(gateway: GatewayConnection) {
        showMessageDialog(
            getString(R.string.gatewayDataCopyIsDone),
            object : PanelLifecycle() {
                override fun onClose() {
                    super.onClose()
                    showOfflineWarning(gateway)
                }
            }
        )
    }


    /**
     * Closing this dialog commits to the target and sends it the old channel and PAN id. The
     * progress dialog appears only when onGatewayGetPinIdChannelResultEvent sees both values come
     * back.
     */
    private fun showOfflineWarning(gateway: GatewayConnection) {
        showMessageDialog(
            getString(R.string.deviceOffLineWarn),
            object : PanelLifecycle() {
                override fun onClose() {
                    super.onClose()
                    mCallback = BackupCallback()
                    mSelectedGateway = gateway
                    newGatewayIndex = gateway.gatewayDatabaseIndex
                    gateway.sendPacket(
                        SetChannelPacket.create(gateway, wirelessChannel, panId)
                    )
                }
            }
        )
    }

    /**
     * Also reached from the toolbar back item through onOptionsItemSelected.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        setResult(Activity.RESULT_CANCELED)
    }

    /**
     * Outside backup mode nothing is read and oldGatewayIndex stays 0. In backup mode, a missing
     * or wrongly typed oldGateway extra finishes the activity.
     */
    override fun initViews() {
        isBackup = intent.getBooleanExtra("GatewayBackup", false)
        if (isBackup) {
            val serializableExtra = intent.getSerializableExtra("oldGateway")
            if (serializableExtra is GatewayConfig) {
                oldGateway = serializableExtra
                oldGatewayIndex = oldGateway.databaseIndex
                // wirelessVersion carries the PAN id in bytes 0–1 and the channel in byte 2. For
                // example, {0x12, 0x34, 0x0F} gives panId {0x12, 0x34} and channel 15.
                panId = oldGateway.wirelessVersion.copyOfRange(0, 2)
                wirelessChannel = oldGateway.wirelessVersion[2].toInt()
            } else {
                finish()
            }
        }
    }

    /**
     * Fills the row lists. When an old gateway index is known, it also starts a background thread
     * that loads everything the copy will send.
     */
    override fun initData() {
        mGatewayList.clear()
        mDisplayList.clear()
        mDisplayList = manager2.getGateways(true)
        if (isBackup) {
            for (gateway in mDisplayList) {
                // A target must meet minimum stm32 and cc2538 versions and have no devices stored
                // in the database, so a copy never lands on a gateway that already holds devices.
                if (gateway.stm32Version >= 0x0C && gateway.cc2538Version >= 0x05) {
                    if (database.getDevicesByGateway(gateway.gatewayDatabaseIndex).isEmpty()) {
                        val arrayList = ArrayList<GatewayConnection>()
                        arrayList.add(gateway)
                        mGatewayList.addAll(arrayList)
                    }
                }
            }
            logMessage("m -------- " + mGatewayList.size)
            // Both lists are sorted the same way, so row order does not depend on the mode.
            Collections.sort(mGatewayList, DeviceSorter.NameComparator(8))
        } else {
            Collections.sort(mDisplayList, DeviceSorter.NameComparator(8))
        }

        // Only true in backup mode with a valid oldGateway extra.
        if (oldGatewayIndex > 0) {
            // loadAccountDevices must run before the scene, area and timer loaders because they
            // walk accountList, which it fills. In any other order those three would see an empty
            // list and load nothing.
            object : Thread() {
                override fun run() {
                    super.run()
                    loadDevices()
                    loadGroupDevices()
                    loadBindPairs()
                    loadAccountDevices()
                    loadSceneDevices()
                    loadAreaDevices()
                    loadTimerDevices()
                }
            }.start()
        }
    }

    override fun createViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        return DeviceHolder(this, parent)
    }

    /**
     * Each row shows the gateway name and a fixed icon. The arrow is hidden and the inner click
     * layout is made non-clickable with no background, leaving the row's own listener to handle
     * taps.
     */
    override fun bindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        if (holder is DeviceHolder) {
            val gateway: GatewayConnection = if (isBackup) mGatewayList[position] else mDisplayList[position]
            val deviceHolder = holder
            val textView = deviceHolder.titleView
            textView.text = gateway.gatewayNameText
            deviceHolder.iconView.setImageResource(R.drawable.gateway_big_icon_g95)
            val iconImage = deviceHolder.arrowView
            iconImage.visibility = View.GONE
            val startLayout = deviceHolder.clickLayout
            startLayout.isClickable = false
            startLayout.isLongClickable = false
            startLayout.background = null
            holder.itemView.setOnClickListener {
                // In backup mode a tap only opens the first confirmation. Nothing is sent until
                // both dialogs close.
                if (isBackup) {
                    confirmCopyGateway(gateway)
                } else {
                    //isBackup false,直接返回gatewayIndex
                    val intent = Intent()
                    // Returns the index under RESULT_FIRST_USER. The back paths return
                    // RESULT_CANCELED instead.
                    intent.putExtra("GatewayDatabaseIndex", gateway.gatewayDatabaseIndex)
                    setResult(Activity.RESULT_FIRST_USER, intent)
                    finish()
                }
            }

        }
    }

    override fun getItemViewType(position: Int): Int {
        return 0
    }

    private fun setupTitle() {
        setTitle(R.string.choose_target_gateway)
    }

    /**
     * Creates the cache on first use. A null lookup is stored too, but since the map then returns
     * null again, that view is searched for on every later call.
     */
    override fun findViewCached(viewId: Int): View? {
        if (mViewCache == null) {
            mViewCache = HashMap()
        }
        var view: View? = mViewCache!![viewId]
        if (view == null) {
            view = findViewById(viewId)
            mViewCache!![viewId] = view
        }
        return view
    }

    /**
     * For each account with num 0 or 1, reads its areas and turns each area's device records into
     * address/endpoint packets. Records whose device row is gone are skipped.
     */
    fun loadAreaDevices() {
        if (accountList.isNotEmpty()) {
            for (account in accountList) {
                val accountNum = account.num
                if (accountNum != 0.toByte() && accountNum != 1.toByte()) {
                    continue
                }
                areaList = database.getAreaList(account.gatewayDatabaseIndex, account.databaseIndex)
                for (area in areaList) {
                    val areaDevices = database.getAreaDevices(area)
                    val list = ArrayList<NamedPacket>()
                    for (areaDevice in areaDevices) {
                        val deviceByIndex = database.getDeviceByIndex(areaDevice.deviceDatabaseIndex) ?: continue
                        list.add(
                            NamedPacket(
                                deviceByIndex.deviceAddress,
                                deviceByIndex.endPoint
                            )
                        )
                    }

                    //区域中的设备分包数
                    if (areaDevices.size > 0) areaPackageCount += if (areaDevices.size > 70) 2 else 1
                    // Before this log, the package count grows from the raw record count, not the
                    // filtered list. For example, 100 records add 2, 40 add 1, and 0 add nothing.
                    logMessage("area.databaseIndex --- " + area.databaseIndex + "  areaAddressAndEndPointList " + list.size + " ")
                    areaDeviceMap[area.databaseIndex] = list
                }

            }
        }

    }

    fun loadDevices() {
        // Runs first in the loader thread. This list alone decides whether a copy sends any device
        // packets.
        areaDeviceList = database.getDevicesFromGateway(oldGatewayIndex)
    }


    /**
     * A group whose own device row is missing is neither counted nor put into groupDeviceMap, so
     * sendGroups skips it. Its members and group number are still stored.
     */
    fun loadGroupDevices() {
        groupIdSet = database.getGroupDeviceSet(oldGatewayIndex)

        if (groupIdSet.isNotEmpty()) {
            for (groupIndex in groupIdSet) {
                val list = database.getDevicesInGroupsOfGateway(groupIndex, oldGatewayIndex)
                val list1 = ArrayList<NamedPacket>()
                for (device in list) {
                    list1.add(NamedPacket(device.deviceAddress, device.endPoint))
                }
                //分包数判断
                val g = database.getDeviceByIndex(groupIndex)
                // For example, 71 members count 2 packets and 70 count 1, matching the 70-entry
                // chunks sendGroups uses.
                if (list.size > 0 && g != null) groupPackageCount += if (list.size > 70) 2 else 1
                if (g != null) groupDeviceMap[groupIndex] = g
                //可以在sender thread中, 直接拿到
                groupDeviceListMap[groupIndex] = list1
                groupValueMap[groupIndex] = database.getGroupNum(groupIndex)
            }
        }

    }

    /**
     * For each account with num 0 or 1, builds each scene's entries. Timer entries carry
     * ByteBuffers.twoBytes and endpoint 0 instead of a device address. Any entry whose schedule or
     * device cannot be found is dropped.
     */
    fun loadSceneDevices() {
        if (accountList.isNotEmpty()) {
            for (account in accountList) {
                val accountNum = account.num
                if (accountNum != 0.toByte() && accountNum != 1.toByte()) {
                    continue
                }
                sceneList = database.getSceneListByGateway(account.gatewayDatabaseIndex, account.databaseIndex)
                for (scene in sceneList) {
                    val sceneDeviceListTemp = database.getSceneDeviceList(scene)
                    val arrayList = ArrayList<SceneDevice>()
                    for (deviceScene in sceneDeviceListTemp) {
                        // 场景标志 2 表示定时器, sceneState[2] 为定时器索引
                        if (deviceScene.sceneFlag == 2) {
                            // The schedule is looked up by the index held in sceneState[2]
                            // together with the scene's gatewayID.
                            val scheduleByIndex = database.getScheduleByIndex(deviceScene.sceneState[2].toInt(), scene.gatewayID)
                            if (scheduleByIndex != null) {
                                arrayList.add(SceneDevice(
                                    deviceScene.sceneFlag.toByte(),
                                    ByteBuffers.twoBytes,
                                    0x00.toByte(), deviceScene.sceneState,
                                    scheduleByIndex.databaseIndex, scheduleByIndex.gatewayIndex
                                ))
                            }
                        } else {
                            val deviceByIndex = database.getDeviceByIndex(deviceScene.deviceDatabaseIndex)
                            if (deviceByIndex != null) {
                                arrayList.add(SceneDevice(
                                    deviceScene.sceneFlag.toByte(),
                                    deviceByIndex.deviceAddress, deviceByIndex.endPoint,
                                    deviceScene.sceneState, deviceByIndex.databaseIndex, deviceByIndex.gatewayDatabaseIndex
                                ))
                            }
                        }
                    }

                    logMessage("scene.databaseIndex --- " + scene.databaseIndex + " sceneDeviceList " + arrayList.size)
                    sceneDeviceMap[scene.databaseIndex] = arrayList
                }
            }
        }
    }

    /**
     * Resolves each pair's master and four bound devices into one five-entry list. sendBindPairs
     * relies on that length when it reads indexes 1 through 4.
     */
    fun loadBindPairs() {
        bindPairList = database.getBindDevices(oldGatewayIndex)
        //需要加载成主控设备,绑定设备

        for (bindPair in bindPairList) {
            val deviceByIndex1 = database.getDeviceByIndex(bindPair.deviceDatabaseIndex)
            val arrayList = ArrayList<Device>()
            val deviceByIndex2: Device? = database.getDeviceByIndex(bindPair.bindDatabaseIndex1)
            val deviceByIndex3: Device? = database.getDeviceByIndex(bindPair.bindDatabaseIndex2)
            val deviceByIndex4: Device? = database.getDeviceByIndex(bindPair.bindDatabaseIndex3)
            val deviceByIndex5: Device? = database.getDeviceByIndex(bindPair.bindDatabaseIndex4)

            // If the master row is missing, the whole pair is left out of bindDeviceMap.
            // sendBindPairs then posts the stage-complete event for that pair instead of sending
            // it.
            if (deviceByIndex1 != null) {
                arrayList.add(deviceByIndex1)
                arrayList.add(deviceByIndex2 ?: emptyDevice)
                arrayList.add(deviceByIndex3 ?: emptyDevice)
                arrayList.add(deviceByIndex4 ?: emptyDevice)
                arrayList.add(deviceByIndex5 ?: emptyDevice)
                logMessage("fatherDevice.databaseIndex --- " + deviceByIndex1.databaseIndex + "  bindSonDeviceList " + arrayList.size)
                bindDeviceMap[deviceByIndex1.databaseIndex] = arrayList
            }
        }
    }

    /**
     * Accounts with num 0 or 1 only set defaultAccountIndex. Every other account gets its devices
     * turned into address/endpoint packets and counted for sendAccounts.
     */
    fun loadAccountDevices() {
        accountList = database.getAccountListByGateway(oldGatewayIndex)
        for (account in accountList) {
            when (account.num.toInt()) {
                0, 1 -> {
                    defaultAccountIndex = account.databaseIndex
                }
                else -> {
                    val accountDevices = database.getAccountDevices(account)
                    val list = ArrayList<NamedPacket>()
                    for (device in accountDevices) {
                        val dev = database.getDeviceByIndex(device.deviceDatabaseIndex) ?: continue
                        val addressAndEndPoint = NamedPacket(dev.deviceAddress, dev.endPoint)
                        list.add(addressAndEndPoint)
                    }
                    // Counts from the raw record count, the same way as areas: for example, 120
                    // records add 2 packets.
                    if (accountDevices.size > 0) accountPackageCount += if (accountDevices.size > 70) 2 else 1
                    logMessage("account.databaseIndex --- " + account.databaseIndex + "  accountDeviceAddressAndEndPointList " + list.size)
                    accountDeviceMap[account.databaseIndex] = list
                }
            }
        }
    }

    /**
     * For each account with num 0 or 1, loads its schedules and resolves each schedule's device
     * entries, keeping their start and finish status and device type.
     */
    fun loadTimerDevices() {
        if (accountList.isNotEmpty()) {
            for (account in accountList) {
                val accountNum = account.num
                if (accountNum != 0.toByte() && accountNum != 1.toByte()) continue
                timerList = database.getScheduleList(account.gatewayDatabaseIndex, account.databaseIndex)
                if (timerList.isNotEmpty()) {
                    // Per timer, the package count rises by (size + 9) / 10. For example, 23
                    // devices give 3 packets, matching the 10-device chunks in sendTimers.
                    for (timer in timerList) {
                        val listTemp = database.getTimersByFilter(timer)
                        val list = ArrayList<DeviceInfo>()
                        for (timerDevice in listTemp) {
                            val deviceByIndex = database.getDeviceByIndex(timerDevice.deviceDatabaseIndex)
                            if (deviceByIndex != null) {
                                list.add(DeviceInfo(
                                    deviceByIndex.deviceAddress,
                                    deviceByIndex.endPoint,
                                    timerDevice.startStatus,
                                    timerDevice.finishStatus, timerDevice.deviceDatabaseIndex,
                                    deviceByIndex.gatewayDatabaseIndex, deviceByIndex.deviceType
                                ))
                            }
                        }

                        //定时器中的设备分包数
                        if (list.size > 0) timerPackageCount += (list.size + 9) / 10
                        logMessage("timeObject.databaseIndex --- " + timer.databaseIndex + " timeDeviceList " + list.size)
                        timerDeviceMap[timer.databaseIndex] = list
                    }
                }
            }
        }
    }


    /**
     * Delivered on the main thread because it may open a dialog. It acts only after a target has
     * been picked, and only when both channel and PAN id match the old gateway. Any other reply is
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGatewayGetPinIdChannelResultEvent(event: IndexedPacketMessage) {
        if (event.packet.channel == wirelessChannel.toByte() &&
            event.packet.panID.contentEquals(panId)
        ) {
            if (mSelectedGateway != null) {
                showCallbackDialog(getString(R.string.copyDevice), mCallback, false)
            }
        }
    }

    /**
     * These stage handlers use EventBus's default posting thread, so each BackupCallback stage
     * runs on whichever thread posted the event. That is why the stages switch to the UI thread
     * only for titles and toasts.
     */
    @Subscribe
    fun onBackupDeviceIsOKEvent(event: BackupDeviceIsOKEvent) {
        // Devices are done; groups come next.
        mCallback.sendGroups()
    }


    @Subscribe
    fun onBackupGroupIsOKEvent(event: BackupGroupIsOKEvent) {

        // Groups are done; bind settings come next.
        mCallback.sendBindPairs()
    }

    @Subscribe
    fun onBackupBindSettingIsOKEvent(event: BackupBindSettingIsOKEvent) {

        // Bind settings are done; sub-accounts come next.
        mCallback.sendAccounts()
    }

    @Subscribe
    fun onBackupSubAccountIsOKEvent(event: BackupSubAccountIsOKEvent) {
        // Sub-accounts are done; scenes come next.
        mCallback.sendScenes()
    }

    @Subscribe
    fun onBackupSceneDeviceIsOKEvent(event: BackupSceneDeviceIsOKEvent) {

        // Scenes are done; areas come next.
        mCallback.sendAreas()
    }

    @Subscribe
    fun onBackupAreaDeviceIsOKEvent(event: BackupAreaDeviceIsOKEvent) {
        // Areas are done; timers come next, which is the last stage.
        mCallback.sendTimers()
    }

    @Subscribe
    fun onBackupTimerDeviceIsOKEvent(event: BackupTimerDeviceIsOKEvent) {
        mCallback.onCopySucceeded()
    }

    /**
     * Shares its name with the timer handler but subscribes to BackupFailedEvent. EventBus tells
     * subscribers apart by parameter type, so both are registered.
     */
    @Subscribe
    fun onBackupTimerDeviceIsOKEvent(event: BackupFailedEvent) {
        mCallback.onCopyFailed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupTitle()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.tool_bar_menu_item_back -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }


    /**
     * Progress dialog that drives the copy. Starting from onViewReady means the first packets go
     * out only once the dialog's view exists.
     */
    inner class BackupCallback : RoundProgressDialog() {
        override fun onViewReady() {
            super.onViewReady()
            logMessage("---------- onInit ----------")
            sendDeviceList()
        }

        /**
         * Marks the target online and records how many device packets to expect, then sends one
         * packet per device. With no devices it calls onCopySucceeded straight away, skipping
         * every later stage.
         */
        private fun sendDeviceList() {
            mSelectedGateway!!.isOnline = true
            mSelectedGateway?.expectedCount = areaDeviceList.size
            if (areaDeviceList.isNotEmpty()) {
                for (device in areaDeviceList) {
                    mSelectedGateway?.sendPacket(
                        SetDeviceOrGroupDataPacket.create(
                            mSelectedGateway!!, device.num, device.deviceAddress,
                            device.endPoint, device.deviceName, device.profileID,
                            device.deviceID, device.factoryID, device.firmwareID,
                            device.deviceVersion, device.macAddress)

                    )
                }
            } else {
                onCopySucceeded()
            }
        }

        /**
         * Sends each group's members in chunks of 70. Each packet holds the total member count as
         * two bytes, the 1-based chunk number, the chunk size and the chunk. For example, 100
         * members give packets (100, 1, 70) and (100, 2, 30). With no counted groups, it posts its
         * own completion event.
         */
        fun sendGroups() {
            runOnUiThread {
                setTitle2(
                    this@GatewaySelectedActivity.getString(
                        R.string.copyGroup
                    )
                )
            }
            mSelectedGateway?.loadedCount = groupPackageCount
            if (groupPackageCount > 0) {
                for (groupIndex in groupIdSet) {
                    val addressAndEndPointList = groupDeviceListMap[groupIndex]
                    // Groups whose own device row was missing at load time are skipped here.
                    val gatewayGroup = groupDeviceMap[groupIndex] ?: continue
                    val groupValue = groupValueMap[groupIndex]

                    var index = 0
                    for (countPer in ListUtils.splitIntoChunks(70, addressAndEndPointList)) {
                        index++
                        logMessage("index  ----- $index")
                        mSelectedGateway?.sendPacket(SetGroupPacket.create(
                            mSelectedGateway!!, groupValue!!,
                            gatewayGroup!!.deviceAddress,
                            ByteUtils.shortToBytes(addressAndEndPointList!!.size),
                            index.toByte(), countPer.size.toByte(), countPer)
                        )
                    }
                }
            } else {
                postEvent(BackupGroupIsOKEvent())
            }
        }

        /**
         * Sends one bind packet per pair. The master's device type picks the bind type, and the
         * four bound slots come from the five-entry list built by loadBindPairs.
         */
        fun sendBindPairs() {
            runOnUiThread {
                setTitle2(
                    this@GatewaySelectedActivity.getString(
                        R.string.copyBind
                    )
                )
            }
            logMessage("bindPairList.size  " + bindPairList.size)
            mSelectedGateway?.syncTotal = bindPairList.size
            if (bindPairList.isNotEmpty()) {
                for (bindPair in bindPairList) {
                    val deviceBinds = bindDeviceMap[bindPair.deviceDatabaseIndex]

                    if (deviceBinds != null && deviceBinds.isNotEmpty()) {
                        val fatherDevice = deviceBinds[0]
                        //主控设备类型决定绑定类型
                        val type = when (fatherDevice.deviceType) {
                            15,
                            16,
                            18,
                            6,
                            7,
                            8,
                            9,
                            11 -> {
                                2
                            }
                            3 -> {
                                1
                            }
                            else -> {
                                0
                            }
                        }

                        // Type-18 masters bind scenes. The first bound slot gets
                        // ByteBuffers.twoBytes, flag 0x01 and a two-byte value whose second byte
                        // is bindDatabaseIndex1 cut to its low 8 bits. For example, index 5 gives
                        // {0x00, 0x05}.
                        if (fatherDevice.deviceType == 18) {
                            logMessage("---------六键情景--------")
                            logMessage("--------- " + bindPair.bindDatabaseIndex1 + " ")
                            //六键面板绑定情景
                            mSelectedGateway?.sendPacket(
                                SceneBindPacket.createSceneBind(
                                    mSelectedGateway!!, bindPair.bindNum,
                                    type.toByte(), fatherDevice.deviceAddress,
                                    fatherDevice.endPoint,
                                    ByteBuffers.twoBytes, bindPair.channel,
                                    0x01.toByte(), byteArrayOf(0x00, bindPair.bindDatabaseIndex1.toByte()),
                                    deviceBinds[2].endPoint,
                                    deviceBinds[3].deviceAddress,
                                    deviceBinds[3].endPoint,
                                    deviceBinds[4].deviceAddress,
                                    deviceBinds[4].endPoint
                                )
                            )
                        } else {
                            // Other masters send all four bound devices by address and endpoint
                            // with flag 0x00. The first endpoint is passed through
                            // ByteUtils.unsignedByte.
                            mSelectedGateway?.sendPacket(
                                SceneBindPacket.createSceneBind(
                                    mSelectedGateway!!, bindPair.bindNum,
                                    type.toByte(), fatherDevice.deviceAddress,
                                    fatherDevice.endPoint,
                                    deviceBinds[1].deviceAddress,
                                    ByteUtils.unsignedByte(deviceBinds[1].endPoint),
                                    0x00.toByte(), deviceBinds[2].deviceAddress,
                                    deviceBinds[2].endPoint,
                                    deviceBinds[3].deviceAddress,
                                    deviceBinds[3].endPoint,
                                    deviceBinds[4].deviceAddress,
                                    deviceBinds[4].endPoint
                                )
                            )
                        }
                    } else {
                        // Reached for a pair whose master was not found at load time.
                        postEvent(BackupBindSettingIsOKEvent())
                    }
                }
            } else {
                postEvent(BackupBindSettingIsOKEvent())
            }
        }

        /**
         * Sends every account whose num is not 0 or 1, its device packets in chunks of 70, all
         * with the shared password bytes. If no such account had devices, it posts its completion
         * event and returns before sending anything.
         */
        fun sendAccounts() {
            runOnUiThread {
                setTitle2(
                    this@GatewaySelectedActivity.getString(
                        R.string.copySubAccount
                    )
                )
            }
            logMessage("accountPackageNum：--->  $accountPackageCount")
            //如果只有admin账户，那么 accountPackageNum = 0，需要跳过发送
            if (accountPackageCount == 0) {
                postEvent(BackupSubAccountIsOKEvent())
                return
            } else {
                mSelectedGateway?.syncIndex = accountPackageCount
            }
            // Needs more than one account. With only one account, it goes straight to the
            // completion event.
            if (accountList.isNotEmpty() && accountList.size > 1) {

                for (account in accountList) {
                    val accountNum = account.num
                    if (accountNum != 0.toByte() && accountNum != 1.toByte()) {
                        logMessage("account " + account.databaseIndex)
                        val addressAndEndPointList = accountDeviceMap[account.databaseIndex]
                        if (addressAndEndPointList != null) {
                            if (addressAndEndPointList.size > 0) {
                                var index = 0
                                for (countPer in ListUtils.splitIntoChunks(70, addressAndEndPointList)) {
                                    index++
                                    mSelectedGateway?.sendPacket(SetAccountPacket.create(
                                        mSelectedGateway!!, account.num, account.name,
                                        passwordByte,
                                        account.permission,
                                        ByteUtils.shortToBytes(addressAndEndPointList.size),
                                        index.toByte(),
                                        countPer.size.toByte(),
                                        countPer
                                    ))
                                }
                            }
                        } else {
                            postEvent(BackupSubAccountIsOKEvent())
                        }
                    }
                }
            } else {
                postEvent(BackupSubAccountIsOKEvent())
            }
        }

        /**
         * Sends each schedule of the last loaded account in chunks of 10 devices. Unlike the other
         * stages, the total goes in as a single byte. For example, 23 devices give packets (23, 1,
         * 10), (23, 2, 10) and (23, 3, 3).
         */
        fun sendTimers() {
            runOnUiThread {
                setTitle2(
                    this@GatewaySelectedActivity.getString(
                        R.string.copySchedule
                    )
                )
            }
            mSelectedGateway?.retryLimit = timerPackageCount
            if (timerList.isNotEmpty()) {
                for (timer in timerList) {
                    logMessage("timer " + timer.databaseIndex)
                    val timeDeviceList = timerDeviceMap[timer.databaseIndex]
                    if (timeDeviceList != null && timeDeviceList.isNotEmpty()) {
                        var countPerIndex = 0

                        for (countPer in ListUtils.splitIntoChunks(10, timeDeviceList)) {
                            countPerIndex++
                            mSelectedGateway?.sendPacket(TimerSet.createFull(
                                mSelectedGateway!!,
                                timer.num, timer.name,
                                timer.timerPower, timer.repeatType,
                                timer.repeatCycle,
                                timer.startHour,
                                timer.startMinute,
                                timer.endHour,
                                timer.endMinute,
                                timeDeviceList.size.toByte(),
                                countPerIndex.toByte(),
                                countPer.size.toByte(),
                                countPer
                            ))
                        }
                    } else {
                        // A timer without devices, or no timers at all, ends the copy here through
                        // onCopySucceeded.
                        onCopySucceeded()
                    }
                }
            } else {
                onCopySucceeded()
            }
        }

        /**
         * Ends a successful copy. It marks the target offline and shows a toast on the UI thread.
         * It then hands the old and new gateway indexes to the database and gives the connection
         * the default account index. Finally it posts four change events, then closes both the
         * dialog and the activity.
         */
        fun onCopySucceeded() {
            mSelectedGateway?.isOnline = false
            runOnUiThread {
                updateToastShort(
                    this@GatewaySelectedActivity.getString(
                        R.string.gatewayDataCopySuccess
                    )
                )
            }
            database.changeGatewayIndex(oldGatewayIndex, newGatewayIndex)
            mSelectedGateway?.setAccountDatabaseIndex(defaultAccountIndex)
            postEvent(GatewayDataChangedMessage())
            postEvent(DataRestoredEvent())
            postEvent(SceneTimerListUpdateEvent())
            postEvent(PositionSpecChangedMessage())
            dialog.dismiss()
            finish()
        }

        /**
         * Unlike success, this closes only the dialog. The gateway list stays open and the
         * database indexes are left unchanged.
         */
        fun onCopyFailed() {
            mSelectedGateway?.isOnline = false
            runOnUiThread {
                updateToastShort(
                    this@GatewaySelectedActivity.getString(R.string.gatewayDataCopyFailed)
                )
            }
            dialog.dismiss()
        }


        /**
         * Sends the areas of the last loaded account in chunks of 70, using the same total, chunk
         * number and chunk size layout as groups. An area without devices posts the completion
         * event instead.
         */
        fun sendAreas() {
            runOnUiThread {
                setTitle2(
                    this@GatewaySelectedActivity.getString(
                        R.string.copyArea
                    )
                )
            }
            mSelectedGateway?.ackCount = areaPackageCount
            if (areaList.isNotEmpty()) {
                for (area in areaList) {
                    logMessage("area " + area.databaseIndex)
                    val addressAndEndPointList = areaDeviceMap[area.databaseIndex]
                    if (addressAndEndPointList != null && addressAndEndPointList.isNotEmpty()) {
                        var index = 0
                        for (countPer in ListUtils.splitIntoChunks(70, addressAndEndPointList)) {
                            index++
                            mSelectedGateway?.sendPacket(AreaConfigPacket.createAreaConfig(
                                mSelectedGateway!!,
                                area.areaNum,
                                area.areaName,
                                ByteUtils.shortToBytes(addressAndEndPointList.size),
                                index.toByte(),
                                countPer.size.toByte(),
                                countPer
                            ))
                        }
                    } else {
                        postEvent(BackupAreaDeviceIsOKEvent())
                    }
                }
            } else {
                postEvent(BackupAreaDeviceIsOKEvent())
            }
        }

        /**
         * Sends one packet per scene with the whole entry list and no chunking. The entry count is
         * passed as a single byte. A scene without entries posts the completion event instead.
         */
        fun sendScenes() {
            runOnUiThread {
                setTitle2(
                    this@GatewaySelectedActivity.getString(
                        R.string.copyScene
                    )
                )
            }
            logMessage("sceneList.size  " + sceneList.size)
            mSelectedGateway?.syncStep = sceneList.size
            if (sceneList.isNotEmpty()) {
                for (scene in sceneList) {
                    logMessage("scene " + scene.databaseIndex)
                    val sceneDeviceList = sceneDeviceMap[scene.databaseIndex]
                    if (sceneDeviceList != null && sceneDeviceList.isNotEmpty()) {

                        if (sceneDeviceList.size > 0) {
                            mSelectedGateway?.sendPacket(SetScenePacket.create(
                                mSelectedGateway!!, scene.num,
                                scene.name, sceneDeviceList.size.toByte(),
                                sceneDeviceList)
                            )
                        }

                    } else {
                        postEvent(BackupSceneDeviceIsOKEvent())
                    }
                }
            } else {
                postEvent(BackupSceneDeviceIsOKEvent())
            }
        }

    }

}
