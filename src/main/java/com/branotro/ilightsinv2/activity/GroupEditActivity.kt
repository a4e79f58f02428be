/*
 * Creates a new device group on a gateway, or edits an existing one, from a name, a group type and
 * a device selection. onCreate reads the mode and group from the intent, loads the current members
 * and wires the buttons. The commit button compares the starting members with the current
 * selection and builds operationList from the difference. It then opens a progress dialog whose
 * SendCallback sends those operations, counts the gateway replies that EventBus delivers, and near
 * the end sends the group's final member table. selectedDevices, previousDevices, gatewayDevices,
 * switchCount and hasDischargeDevice are filled by the commit handler and read by SendCallback, so
 * the commit handler must run before the dialog sends anything. Deleting the group and writing
 * group parameters from the menu are separate paths that send their commands directly.
 */
package com.branotro.ilightsinv2.activity

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.base.BaseToolbarActivity
import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.device.AreaInfo.DeviceItem
import com.branotro.ilightsinv2.device.Device
import com.branotro.ilightsinv2.device.GatewayConfig
import com.branotro.ilightsinv2.dialog.PanelLifecycle
import com.branotro.ilightsinv2.dialog.ProgressDialogBase
import com.branotro.ilightsinv2.dialog.SettingsPanel
import com.branotro.ilightsinv2.dialog.ValueCallback
import com.branotro.ilightsinv2.message.DeviceAddressFlagMessage
import com.branotro.ilightsinv2.message.IntArgHolder
import com.branotro.ilightsinv2.message.PacketNumMessage
import com.branotro.ilightsinv2.message.ScenePacketMessage
import com.branotro.ilightsinv2.message.SimpleDeviceMapHolder
import com.branotro.ilightsinv2.message.SpareMessage
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.protocol.PacketBuilder
import com.branotro.ilightsinv2.command.CommandPacket
import com.branotro.ilightsinv2.command2.AddressSettingPacket
import com.branotro.ilightsinv2.command2.NumberPacket
import com.branotro.ilightsinv2.command2.SetDeviceOrGroupDataPacket
import com.branotro.ilightsinv2.command2.SetGroupPacket
import com.branotro.ilightsinv2.g.message.NamedPacket
import com.branotro.ilightsinv2.g.message.Packet
import com.branotro.ilightsinv2.util.ByteBuffers
import com.branotro.ilightsinv2.util.ByteUtils
import com.branotro.ilightsinv2.util.ListUtils
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The activity holds the editing state itself; the inner SendCallback and the parameter panel read
 * and change these fields directly instead of receiving copies.
 */
class GroupEditActivity : BaseToolbarActivity() {

    override fun getLayoutResId(): Int {
        return R.layout.activity_group_edit
    }

    private var deviceSelectPending = false
    /**
     * Recomputed after every text change from the name's encoded byte count, not its character
     * count. The commit path packs the name into a 24-byte field, so a name of 9 characters that
     * each take 3 bytes (27 bytes) sets this flag and commit refuses it.
     */
    private var nameTooLong = false
    /**
     * Becomes true at the first text change of any kind. In edit mode the watcher is attached
     * before initViews calls setText, so that call already sets it; isNameChanged still compares
     * against originalName, which is captured right after that setText.
     */
    private var nameEdited = false

    /**
     * Assigned by the commit button just before the progress dialog opens. Both reply handlers
     * forward into it, so it must exist before any group or device reply is delivered.
     */
    private lateinit var callback: SendCallback

    /**
     * Database index of the target gateway; 0 means none chosen, and both the device picker button
     * and commit reject that. initViews seeds it from the group and the gateway picker result
     * replaces it.
     */
    private var gatewayIndex = 0

    /**
     * Set by the commit handler from the database record for gatewayIndex; the add path later
     * takes its MAC address to send the new group address.
     */
    lateinit var gateway: GatewayConfig

    /**
     * 是否有放电设备
     */
    private var hasDischargeDevice: Boolean = false

    /**
     * Set in setupButtons for edit mode and overwritten by the commit handler with the live
     * connection. SendCallback and onDeleteGroupEvent dereference it with !!, so they depend on
     * one of those assignments having happened.
     */
    var gatewayConnection: GatewayConnection? = null

    /**
     * Round progress dialog shown while group parameters are written; the delayed task in
     * commitGroupSettings dismisses it.
     */
    private var progressDialog: Dialog? = null

    /**
     * Group number read from the database for an edited group; the delete path sends it in
     * AddressSettingPacket.
     */
    private var groupIndex: Byte = 0
    /**
     * Mode from the diverType extra: TYPE_ADD (1) or TYPE_EDIT (0). Any other value leaves both
     * mode branches unused, and -1 closes the screen.
     */
    var type = -1
        private set

    /**
     * A fresh Device in add mode; in edit mode it is replaced by the serialized Group extra.
     * SendCallback seeds its group number, address and name from it.
     */
    private var group = Device()
    /**
     * Group type code written only by setDeviceTypeView, which maps some codes to others (4 to
     * 40001, 5 to 50001, 13 to 30001). It drives the picker filter, the options menu and the
     * profile bytes sent for a new group.
     */
    var deviceType = 1
        private set

    // Added device items
    private var selectedDevices = HashMap<Int, DeviceItem>()
    // previous selections
    private var previousDevices = HashMap<Int, DeviceItem>()
    // 网关所有的设备
    private val gatewayDevices = HashMap<Int, DeviceItem>()

    /**
     * Makes onDevicePickActivityEvent re-point previousDevices at the loaded selection only for
     * the first picker result, so later picker results never replace the baseline.
     */
    private var firstLoad = true
    /**
     * The order matters: loadIntentData sets type and group, which loadGroupDevices,
     * setTitleByType, initViews and setupButtons all read. finish() inside loadIntentData does not
     * stop this method, so the later steps still run with the default values.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadIntentData()
        loadGroupDevices()
        setTitleByType()
        initViews()
        setupButtons()
    }
    private fun initViews() {
        // The watcher only keeps nameTooLong and nameEdited current; the commit path reads the
        // text again from the field instead of caching it here.
        findViewById<EditText>(R.id.groupEditName).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // String.toByteArray uses the platform default charset, which is UTF-8 on Android,
                // so multi-byte characters count several times toward the 24-byte limit.
                val bytes = s.toString().toByteArray()
                nameTooLong = bytes.size > 24
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // Fires for programmatic changes as well as typing, so it marks the name as
                // touched even when the text ends up identical.
                if (!nameEdited){
                    nameEdited = true
                }
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
        // In edit mode the type cannot change: the type row stops responding to clicks and its
        // indicator is hidden, and the fields are filled from the stored group.
        if (type == TYPE_EDIT) {
            findViewById<ImageView>(R.id.groupEditOpenable).visibility = View.GONE
            findViewById<FrameLayout>(R.id.groupEditTypeLayout).isClickable = false
            findViewById<ImageView>(R.id.groupEditType).setImageResource(group.groupDisplayImageID)
            findViewById<TextView>(R.id.groupEditTypeText).text = Device.getGroupTypeName(this@GroupEditActivity, group.deviceType)
            // The stored name is a fixed-width byte field; it is converted and passed through
            // ByteUtils.trimNul before it is shown.
            findViewById<EditText>(R.id.groupEditName).setText(ByteUtils.trimNul(ByteUtils.bytesToString(group.deviceName)))
            // Captured after setText, so isNameChanged compares the edited text against exactly
            // what was displayed and not against the raw stored bytes.
            originalName = findViewById<EditText>(R.id.groupEditName).text.toString()
            findViewById<TextView>(R.id.groupEditGroupAddress).text = group.addressHexStr
            // Sets deviceType from the stored group type. Because type is TYPE_EDIT here, the
            // selection clearing at the end of setDeviceTypeView does not run and the loaded
            // members are kept.
            setDeviceTypeView(group.deviceType)
            findViewById<FrameLayout>(R.id.groupEditGroupAddressLayout).visibility = View.VISIBLE
        } else {
            // New groups have no address yet; the address is allocated during commit.
            findViewById<FrameLayout>(R.id.groupEditGroupAddressLayout).visibility = View.GONE
            findViewById<FrameLayout>(R.id.groupEditTypeLayout).setOnClickListener {
                // Each pick goes through setDeviceTypeView, which clears selectedDevices in add
                // mode, so changing the type discards any devices already picked.
                showNumberPickerDialog(object : ValueCallback() {
                    override fun onProgress(selectedType: Int) {
                        setDeviceTypeView(selectedType)
                    }
                })
            }
        }
        // 初始化网关组件
        val iGateway = database.getGatewayByIndex(group.gatewayDatabaseIndex)
        // In add mode group is a fresh Device, so this holds that object's default index until the
        // gateway picker returns a real one.
        gatewayIndex = group.gatewayDatabaseIndex
        // When no gateway record matches, the row shows the default-gateway label while
        // gatewayIndex keeps the group's stored value.
        findViewById<TextView>(R.id.groupEditGroupGateway).text = if (iGateway == null) getString(R.string.default_gateway) else ByteUtils.trimNul(String(iGateway.gatewayName))
    }
    /**
     * A type of -1 matches neither branch and leaves the title unchanged.
     */
    private fun setTitleByType(){
        when(type){
            TYPE_ADD -> setTitle(R.string.add_group)
            TYPE_EDIT -> setTitle(R.string.editGroup)
        }
    }

    /**
     * Reads the mode first, because only edit mode needs the Group extra; add mode keeps the
     * default empty group.
     */
    private fun loadIntentData(){
        type = intent.getIntExtra("diverType", -1)
        if (type == -1){
            showToastByResOnUi(R.string.data_error)
            finish()
        }
        if (type == TYPE_EDIT){
            if (intent.hasExtra("Group")) {
                // The Group extra is a serialized Device, which is why a missing extra sends edit
                // mode down the data_error path.
                group = intent.getSerializableExtra("Group") as Device
                // Looks up the group's number by the group's database index, for the delete path.
                groupIndex = database.getGroupNum(group.databaseIndex)
            }else{
                showToastByResOnUi(R.string.data_error)
                finish()
            }
        }
    }

    /**
     * Starts as ByteBuffers.twoBytes. The commit handler and onViewReady both treat two zero bytes
     * as not yet allocated and only then call getNewAddressForGroup, so once allocated the same
     * address is used for the announcement and for every device command.
     */
    private var addGroupAddress = ByteBuffers.twoBytes
    /**
     * Stays empty in add mode, so any non-empty name counts as changed once the field has been
     * touched.
     */
    private var originalName = ""
    override fun onResume() {
        super.onResume()
    }

    /**
     * Only edit mode has existing members. Each membership row is resolved to its device; rows
     * whose device is gone are skipped, so the starting selection holds only devices that still
     * exist.
     */
    private fun loadGroupDevices() {
        if (type == TYPE_EDIT) {//Edit existing group, reading...
            logMessage("读取群组里面的设备索引" )
            // Entries are keyed by device database index, the same key that the picker result, the
            // commit diff and gatewayDevices use.
            for (item in database.getGroupDevicesByGroup(group.databaseIndex)) {
                logMessage("读取到了里面的设备索引 ${item.deviceDatabaseIndex}")
                val tempDevice = database.getDeviceByIndex(item.deviceDatabaseIndex)
                if (tempDevice != null) {
                    val deviceItem = DeviceItem()
                    deviceItem.address = tempDevice.deviceAddress
                    deviceItem.endPoint = tempDevice.endPoint
                    deviceItem.gatewaydbindex = tempDevice.gatewayDatabaseIndex
                    deviceItem.devciedbindex = tempDevice.databaseIndex
                    deviceItem.name = tempDevice.getDisplayName(this@GroupEditActivity)
                    deviceItem.ImageId = tempDevice.getDisplayImageID()
                    // selectedDevices and previousDevices are separate maps that share the same
                    // DeviceItem objects, so the picker can replace the current selection while
                    // the baseline stays as loaded.
                    selectedDevices[item.deviceDatabaseIndex] = deviceItem
                    previousDevices[item.deviceDatabaseIndex] = deviceItem
                    // selectedIndexes is the snapshot that isDeviceListChanged compares against.
                    selectedIndexes.add(item.deviceDatabaseIndex)
                    logMessage("设备的名称xx：${deviceItem.name}")
                }

            }
            logMessage("这个群组的设备数量 ： " + selectedDevices.size)
        }
    }
    /**
     * Keys of the members loaded at start; only loadGroupDevices adds to it.
     */
    private var selectedIndexes = HashSet<Int>()
    /**
     * Leaving with unsaved edits first asks for confirmation; otherwise the normal back handling
     * runs.
     */
    override fun onBackPressed() {
        if (isDeviceListChanged || isNameChanged) showExitConfirm() else super.onBackPressed()
    }

    /**
     * Compares the current keys with the loaded snapshot. Loaded {3,5} against current {3,7}: the
     * sizes match, but 7 is not in the snapshot, so the list counts as changed. Loaded {3} against
     * current {3,5}: the sizes differ.
     */
    private val isDeviceListChanged: Boolean
        get() {
            return selectedDevices.keys.size != selectedIndexes.size ||
                    selectedDevices.keys.any { it !in selectedIndexes }
        }

    /**
     * True only when the field was touched and its text now differs from originalName; typing and
     * then restoring the original text counts as unchanged.
     */
    private val isNameChanged: Boolean
        get() = nameEdited && originalName != findViewById<EditText>(R.id.groupEditName).text.toString()
    /**
     * Closing the message dialog finishes the activity, so any unsaved edits are dropped.
     */
    private fun showExitConfirm() {
        val message = getString(R.string.exitWithoutSave)
        showMessageDialog(message, object : PanelLifecycle() {
            override fun onClose() {
                super.onClose()
                finish()
            }
        })
    }

    /**
     * Uses the same unsaved-changes check as onBackPressed before falling through to the base
     * implementation.
     */
    override fun initToast() {
        if (isDeviceListChanged || isNameChanged) {
            showExitConfirm()
        } else {
            super.initToast()
        }
    }

    /**
     * Decides which buttons the mode allows, then attaches the click handlers. The hidden buttons
     * still get listeners, but users cannot reach them.
     */
    private fun setupButtons() {
        //For adding, hide delete button
        if (type == TYPE_ADD) findViewById<Button>(R.id.groupEditDeleteGroup).visibility = View.GONE
        //For editing, hide more buttons, if the gateway is missing or remote
        if (type == TYPE_EDIT) {
            // An existing group stays on its gateway, so gatewayIndex keeps the stored value and
            // the delete path can look the gateway up by it.
            findViewById<Button>(R.id.groupEditSelectGateway).visibility = View.GONE
            gatewayConnection = manager2.getGatewayByIndex(group.gatewayDatabaseIndex)
            // Without a live, non-remote connection the group is read-only: device selection,
            // delete and commit are all hidden.
            if (gatewayConnection == null || gatewayConnection!!.isRemote) {
                findViewById<Button>(R.id.groupEditSelectDevice).visibility = View.GONE
                findViewById<Button>(R.id.groupEditDeleteGroup).visibility = View.GONE
                findViewById<Button>(R.id.groupEditCommit).visibility = View.GONE
            }
        }
        //select gateway
        findViewById<Button>(R.id.groupEditSelectGateway).setOnClickListener {
            // Request code 0 is the one onActivityResult handles.
            val intent = Intent(this, GatewaySelectedActivity::class.java)
            startActivityForResult(intent, 0)
        }
        //select devices
        findViewById<Button>(R.id.groupEditSelectDevice).setOnClickListener {
            // A gateway must be chosen first, because the picker receives gatewayIndex to list
            // that gateway's devices.
            if (gatewayIndex == 0) {
                showToastByResOnUi(R.string.msg_select_gateway)
                return@setOnClickListener
            }
            // A blank name is rejected here as well as on commit, since the name is passed to the
            // picker.
            val name = findViewById<EditText>(R.id.groupEditName).text.toString()
            if (name.trim().isEmpty()) {
                showToastByResOnUi(R.string.msg_group_name_required)
                return@setOnClickListener
            }
            deviceSelectPending = true
            val intent = Intent(this, DeviceSelectActivity::class.java)
            // The current selection goes to the picker as a Serializable HashMap. The result does
            // not come back through onActivityResult but through the SimpleDeviceMapHolder event.
            intent.putExtra("SelectedList", selectedDevices)
            // The filter always holds the current type, and for some types one extra type code: 4
            // adds 12, 40001 adds 20001 and 50001 adds 30001.
            when(deviceType){
                4 ->{
                    val filters = intArrayOf(deviceType,12)
                    intent.putExtra("Filter",filters)
                }
                40001 ->{
                    val filters = intArrayOf(deviceType,20001)
                    intent.putExtra("Filter",filters)
                }
                50001 ->{
                    val filters = intArrayOf(deviceType,30001)
                    intent.putExtra("Filter",filters)
                }
                else ->{
                    val filters = intArrayOf(deviceType)
                    intent.putExtra("Filter",filters)
                }
            }
            intent.putExtra("diverType", type)
            intent.putExtra("GroupDatabaseIndex", group.databaseIndex)
            // Fixed cap of 100 passed to the picker.
            intent.putExtra("UpperLimit", 100)
            intent.putExtra("GatewayDatabaseIndex", gatewayIndex)
            // Here the Group extra carries the name string, unlike the serialized Device that
            // loadIntentData reads under the same key.
            intent.putExtra("Group", findViewById<EditText>(R.id.groupEditName).text.toString())
            // Started without a result request; the picked map arrives as an EventBus event.
            startActivity(intent)
        }
        // Validates the name, its length, the gateway index, the gateway record, a live connection
        // and name uniqueness, in that order, stopping at the first failure. It then scans the
        // gateway's devices, builds operationList, allocates the group address if needed, and
        // opens the progress dialog.
        findViewById<Button>(R.id.groupEditCommit).setOnClickListener{//确定
            // finalAndsSelection becomes a copy of the baseline; the diff below compares it with
            // the current selection.
            val finalAndsSelection = HashMap<Int, DeviceItem>()
            val allSelection = HashMap<Int, DeviceItem>()
            // trimNul runs before the empty check, so a name that trims to empty is rejected.
            val name = ByteUtils.trimNul(findViewById<EditText>(R.id.groupEditName).text.toString())
            if (name == "") {
                showToastByResOnUi(R.string.msg_group_name_required)
                return@setOnClickListener
            }
            if (nameTooLong){
                showToastByResOnUi(R.string.msg_device_name_too_long)
                return@setOnClickListener
            }
            // Both 0 and negative indexes count as no gateway.
            if (gatewayIndex <= 0) {
                showToastByResOnUi(R.string.msg_select_gateway)
                return@setOnClickListener
            }
            logMessage("初始化完毕可以发送数据包")
            logMessage("===分析要发送的数据包===")
            val newGateway = database.getGatewayByIndex(gatewayIndex)
            if (newGateway == null) {
                showToastByResOnUi(R.string.msg_cannot_find_gateway)
                return@setOnClickListener
            }
            gateway = newGateway
            // Looks up the live connection by the gateway's MAC address; a gateway stored in the
            // database but not connected stops here.
            val connection = manager2.getGateway(gateway.macAddress)
            if (connection == null) {
                showToastByResOnUi(R.string.gateway_error)
                return@setOnClickListener
            }
            // The 24-byte form is used for the duplicate lookup, so it matches the fixed-width
            // names stored per gateway.
            val nameBytes = ByteUtils.stringToBytes(name, 24)
            // Checked only when the name changed, so re-saving a group under its own name never
            // matches itself.
            if (isNameChanged) {
                if (database.hasDeviceGroupName(nameBytes, gatewayIndex)) {
                    runOnUiThread { showToastByResOnUi(R.string.msg_name_duplicate) }
                    return@setOnClickListener
                }
            }
            gatewayConnection = connection
            // 获取网关里面所有的设备索引
            gatewayDevices.clear()
            // Every device on the gateway goes into gatewayDevices, which the finishing step uses
            // to add newly joined members. Only selected devices affect switchCount and
            // hasDischargeDevice. switchCount only ever rises: a selected two-way and three-way
            // switch together give 3, and the value carries over to later commits. An exception
            // ends the scan and leaves gatewayDevices partly filled.
            try {
                for (d in database.getDevicesByGateway(gatewayConnection!!.gatewayDatabaseIndex)) {
                    if (selectedDevices.containsKey(d.databaseIndex)) {
                        if (d.isSWitch) {
                            if (d.isTwoSWitch && switchCount < 2) {
                                switchCount = 2
                            } else if (d.isThreeSWitch && switchCount < 3) {
                                switchCount = 3
                            }
                        } else if (d.isDischargeDevice) {
                            hasDischargeDevice = true
                        }
                    }

                    val deviceItem = DeviceItem()
                    deviceItem.address = d.deviceAddress
                    deviceItem.endPoint = d.endPoint
                    deviceItem.gatewaydbindex = d.gatewayDatabaseIndex
                    deviceItem.devciedbindex = d.databaseIndex
                    gatewayDevices[d.databaseIndex] = deviceItem
                }
            } catch (e: Exception) {
                logMessage("GatewayAllDeviceGroup :$e")
            }
            // The list is rebuilt from scratch on every commit. Its first entry is always the
            // group-level operation, which the device operations after it rely on, because that
            // operation sets the group address they use.
            operationList.clear()
            if (type == TYPE_ADD) {
                // group needs to be created
                operationList.add(OperationItem(OPERATION_ADD_GROUP, DeviceItem(ByteBuffers.twoBytes, 0)))
            } else {
                // Group exists, device and name may be changed
                operationList.add(OperationItem(OPERATION_CHANGE_GROUP, DeviceItem(ByteBuffers.twoBytes, 0)))
            }
            //Update device list
            finalAndsSelection.putAll(previousDevices)
            allSelection.putAll(selectedDevices)
            // An empty selection is rejected after the group entry was added; the next commit
            // clears the list again.
            if (selectedDevices.isEmpty()) {
                val msg = getString(R.string.groupMustContainOneDevice)
                updateToastShort(msg)
                return@setOnClickListener
            }
            // check new adding
            for ((key, value) in selectedDevices) {
                // Devices in the current selection but not in the baseline are added. Baseline
                // {3,5} and current {3,7} give [CHANGE_GROUP, ADD 7, REMOVE 5, COMMIT].
                if (!finalAndsSelection.containsKey(key)) {
                    operationList.add(OperationItem(OPERATION_ADD_DEVICE, value))
                }
            }
            // check for deleted device
            for ((key, value) in finalAndsSelection) {
                // Devices in the baseline but no longer selected are removed; they are queued
                // after all the additions.
                if (!selectedDevices.containsKey(key)) {
                    operationList.add(OperationItem(OPERATION_REMOVE_DEVICE, value))
                }
            }
            // For both modes this means at least one device operation exists. A rename alone gives
            // a list of size 1 and no commit entry.
            if (type == TYPE_ADD && operationList.size > 1 || type == TYPE_EDIT && operationList.size > 1) {
                //Must commit changes
                operationList.add(OperationItem(OPERATION_COMMIT_CHANGES, DeviceItem(ByteBuffers.twoBytes, 0)))
            }
            logMessage("mOperationList.size " + operationList.size)
            if (operationList.size == 0) {
                logMessage("没有任务")
                finish()
            } else {
                //---Send commands to add group address
                if (type == TYPE_ADD) {
                    //如果没有找到地址 ，那么生成地址开始使用
                    if ((addGroupAddress[0] == 0.toByte()) && addGroupAddress[1] == 0.toByte()) {
                        // Allocated only once per screen, so tapping commit again reuses the
                        // address already announced.
                        addGroupAddress = database.getNewAddressForGroup(gatewayConnection!!.gatewayInfo)
                    }
                    // A zero address from the allocator means the gateway has no group addresses
                    // left; nothing has been sent yet at this point.
                    if (ByteUtils.bytesToShort(addGroupAddress) == 0) {
                        updateToastShort(getString(R.string.groupReachMaxLimit))
                        return@setOnClickListener
                    }
                    val macAddress = gateway.macAddress
                    // The new group address is sent to the gateway before the dialog opens, using
                    // the same fixed target bytes and key arguments as the delete path.
                    val address = byteArrayOf(0xff.toByte(), 0xfd.toByte())
                    val command = CommandPacket.createWithKey(gatewayConnection!!, address, (-1).toByte(), 0, 1, 0, addGroupAddress)
                    manager2.sendToGateway(macAddress, command, false)
                }
                //弹出对话框
                callback = SendCallback()
                // A new SendCallback is made on every commit, with operationList.size passed to
                // the dialog as the operation count; the callback's onViewReady sends the queued
                // operations.
                val title = if (type == TYPE_ADD) getString(R.string.add_group) else getString(R.string.editGroup)
                showTitledDialog(title, operationList.size, callback, false)
            }
        }
        // The group's gateway is checked before confirming, and then resolved again by
        // gatewayIndex. In edit mode that is the same gateway, because its selection is hidden.
        // The screen closes in the ScenePacketMessage or SpareMessage handler, not here.
        findViewById<Button>(R.id.groupEditDeleteGroup).setOnClickListener{//删除群组
            //判断网关存在不存在
            val connection = manager2.getGatewayByIndex(group.gatewayDatabaseIndex)
            if (connection == null) {
                showToastByResOnUi(R.string.gateway_error)
            } else {
                val confirmMessage = getString(R.string.areYouSureToDeleteGroup)
                showMessageDialog(confirmMessage, object : PanelLifecycle() {
                    override fun onClose() {
                        val newGateway = database.getGatewayByIndex(gatewayIndex)
                        if (newGateway == null) {
                            showToastByResOnUi(R.string.msg_cannot_find_gateway)
                            return
                        }
                        val connection = manager2.getGateway(newGateway.macAddress)
                        if (connection == null) {
                            showToastByResOnUi(R.string.gateway_error)
                            return
                        }
                        // With no member devices a NumberPacket for the group number is enough.
                        // Otherwise the group address goes out with the same fixed target bytes
                        // and key arguments as the add path, followed by AddressSettingPacket with
                        // the group number.
                        if (database.getDevicesInGroupsOfGateway(group.databaseIndex, group.gatewayDatabaseIndex).isEmpty()) {
                            //设备不存在，直接发送删除设备指令
                            val command = NumberPacket.FACTORY.createNumber(connection, group.num)
                            manager2.sendToGateway(newGateway.macAddress, command, false)
                        } else {
                            //设备存在，这个指令是把群组下的设备全部删除
                            val address = byteArrayOf(0xff.toByte(), 0xfd.toByte())
                            val command = CommandPacket.createWithKey(connection, address, (-1).toByte(), 0, 1, 0, group.deviceAddress)
                            manager2.sendToGateway(newGateway.macAddress, command, false)

                            // groupIndex comes from the database lookup in loadIntentData, not
                            // from the group object.
                            val command1 = AddressSettingPacket.FACTORY.create(connection, groupIndex)
                            manager2.sendToGateway(newGateway.macAddress, command1, false)
                        }
                    }
                })
            }
        }
    }
    /**
     * Handles the gateway picker's result code 1 only. Commit is enabled only when the chosen
     * gateway exists, has a free address, is connected and is not remote; each failing case
     * disables the button.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 0) {
            if (resultCode == 1 && data != null) {
                val intExtra = data.getIntExtra("GatewayDatabaseIndex", 0)
                val newGateway = database.getGatewayByIndex(intExtra)
                if (newGateway == null) {
                    // With no record the index falls back to 0, which the device picker and commit
                    // both reject.
                    gatewayIndex = 0
                    findViewById<TextView>(R.id.groupEditGroupGateway).text = getString(R.string.please_select)
                    findViewById<Button>(R.id.groupEditCommit).isEnabled = false
                    findViewById<Button>(R.id.groupEditCommit).setBackgroundResource(R.drawable.btn_disabled)
                } else {
                    gatewayIndex = newGateway.databaseIndex
                    findViewById<TextView>(R.id.groupEditGroupGateway).text = ByteUtils.trimNul(String(newGateway.gatewayName))
                    // A non-positive result from getNewDeviceAddress is treated as no free address
                    // left on that gateway.
                    if (ByteUtils.bytesToShort(database.getNewDeviceAddress(newGateway)) <= 0) {
                        findViewById<Button>(R.id.groupEditCommit).isEnabled = false
                        findViewById<Button>(R.id.groupEditCommit).setBackgroundResource(R.drawable.btn_disabled)
                        val msg = getString(R.string.msg_area_is_full)
                        // The message template gets the gateway name and the word for group.
                        updateToastShort(String.format(msg, String(newGateway.gatewayName), getString(R.string.group)))
                        return
                    }
                    val connection = manager2.getGateway(newGateway.macAddress)
                    if (connection == null) {
                        showToastByResOnUi(R.string.gateway_error)
                        findViewById<Button>(R.id.groupEditCommit).isEnabled = false
                        findViewById<Button>(R.id.groupEditCommit).setBackgroundResource(R.drawable.btn_disabled_2)
                    } else {
                        // Remote gateways cannot be changed from this screen, so commit stays
                        // disabled for them.
                        if (connection.isRemote) {
                            showToastByResOnUi(R.string.msg_cant_do_with_cloud_sync)
                            findViewById<Button>(R.id.groupEditCommit).isEnabled = false
                            findViewById<Button>(R.id.groupEditCommit).setBackgroundResource(R.drawable.btn_disabled_2)
                        } else {
                            findViewById<Button>(R.id.groupEditCommit).isEnabled = true
                            findViewById<Button>(R.id.groupEditCommit).setBackgroundResource(R.drawable.btn_item_parameters)
                        }
                    }
                }
            }
        }
    }

    /**
     * The first menu item, group parameters, is shown only for an existing group, and not for type
     * 40001.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_group_edit, menu)
        menu?.getItem(0)?.isVisible = type == TYPE_EDIT
        if (deviceType == 40001 && null != menu) {
            menu.getItem(0)?.isVisible = false
        }
        return true
    }

    /**
     * Runs on an EventBus background thread; updateProgress moves its UI work to the main thread
     * with runOnUiThread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onGroupEditDeviceBackEvent (message : DeviceAddressFlagMessage){
        callback.onDeviceResult(message)
    }
    /**
     * Group-level replies go to the same callback; the reply's count field tells which group step
     * it answers.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onGroupEditGroupBackEvent (message : PacketNumMessage){
        callback.onGroupResult(message)
    }
    /**
     * Opens the parameter panel with rows chosen by group type, as (state switch, sensor, minimum
     * dim): 1, 2 and 10 get the sensor row, 14 the state switch, 50001 the minimum dim, and 20002
     * and 40002 none. Other types open nothing.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.action_params) {
            when (deviceType) {
                1, 2, 10 -> {
                    commitGroupSettings(false, true, false)
                }
                14 -> {
                    commitGroupSettings(true, false, false)
                }
                20002, 40002 -> {
                    commitGroupSettings(false, false, false)
                }
                50001 -> {
                    commitGroupSettings(false, false, true)
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }


    /**
     * A zero value means the gateway refused the delete. Otherwise the group number is also
     * released with a NumberPacket and the screen closes. gatewayConnection must already be set,
     * which setupButtons does for edit mode.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeleteGroupEvent(response : ScenePacketMessage){
        val packet = response.packet
        if (packet.value.toInt() == 0) {
            logMessage("删除设备失败 序号" + packet.mode.toInt())
            showToastByResOnUi(R.string.msg_operation_failed)
        } else {
            val connection = gatewayConnection!!
            val command2 = NumberPacket.FACTORY.createNumber(connection, group.num)
            connection.sendPacket(command2)
            runOnUiThread { finish() }
        }
    }

    /**
     * Any SpareMessage closes the screen; the message content is not read.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeleteGroupWhenNoDevicesEvent(message: SpareMessage) {
        runOnUiThread { finish() }
    }

    // 获取选择的设备回传
    @Subscribe
    fun onDevicePickActivityEvent (message : SimpleDeviceMapHolder ){
        // On the first picker result previousDevices is pointed at the map object holding the
        // loaded members, not a copy, just before selectedDevices is replaced. The baseline
        // therefore survives later picks. Default thread mode is POSTING, so this runs on the
        // thread that posts the event.
        if (firstLoad) {
            previousDevices = selectedDevices
            firstLoad = false
        }
        // The picker's map replaces the selection wholesale; nothing from earlier picks is merged
        // in.
        selectedDevices = message.simpleDeviceMap
        logMessage("收到的数据集合大小为 " + message.simpleDeviceMap.size)
    }

    /**
     * Order: one group operation, then additions, then removals, and finally the commit entry if
     * any device changed. updateProgress indexes this list by the number of replies received.
     */
    private val operationList = ArrayList<OperationItem>()

    /**
     * 群组内开关的最大路数
     */
    private var switchCount = 1
    /**
     * Drives the progress dialog: onViewReady sends each queued operation, the reply handlers
     * tally results, and updateProgress labels the next pending step and triggers the final member
     * table once.
     */
    inner class SendCallback : ProgressDialogBase() {
        /**
         * Copy-on-write lists, because replies are appended from EventBus background threads while
         * updateProgress iterates successList on the UI thread.
         */
        private val successList = CopyOnWriteArrayList<DeviceTarget>()
        private val failList = CopyOnWriteArrayList<DeviceTarget>()
        /**
         * 指令总数
         */
        private var commandSize = 0
        /**
         * Seeded from the stored group. The group operation in onViewReady then replaces them: a
         * new number and address for add mode, the stored values again for edit mode.
         */
        private var groupNum: ByteArray = group.num
        private var groupAddress: ByteArray = group.deviceAddress
        private var name = group.deviceName
        /**
         * Ensures the member table is computed and sent only once, however many replies arrive
         * after the threshold.
         */
        private var finished = false
        /**
         * Group number sent in every SetGroupPacket chunk.
         */
        private var gateWayIndexTemp: Byte = 0
        /**
         * current counts the replies received so far and picks the label of the operation awaited
         * next. With [ADD_GROUP, ADD 7, REMOVE 5, COMMIT] and one reply, current is 1, so the
         * label reads adding device, with hint 1 / 2, since commandSize counts only the device
         * operations.
         */
        private fun updateProgress() {
            val current = successList.size + failList.size
            val sb = StringBuilder()
            var showHint = true
            if (ByteUtils.isInRange(current, 0, operationList.size - 1)) {
                when (operationList[current].type) {
                    OPERATION_ADD_DEVICE -> {
                        sb.append(getString(R.string.adding))
                        sb.append(getString(R.string.device))
                    }
                    OPERATION_REMOVE_DEVICE -> {
                        sb.append(getString(R.string.removing))
                        sb.append(getString(R.string.device))
                    }
                    OPERATION_ADD_GROUP -> {
                        sb.append(getString(R.string.adding))
                        sb.append(getString(R.string.group))
                        showHint = false
                    }
                    OPERATION_COMMIT_CHANGES -> {
                        sb.append(getString(R.string.editing_))
                        showHint = false
                    }
                    else -> {
                        sb.append(getString(R.string.finishLastOpperation))
                        showHint = false
                    }
                }
            } else {
                sb.append(getString(R.string.finishLastOpperation))
                showHint = false
            }
            if (showHint) {
                sb.append("\n").append(current).append(" / ").append(commandSize)
            }
            runOnUiThread {
                setProgressWithHint(current, sb.toString())
                // mode is the number of steps still missing on the progress bar. With max 4 and
                // progress 3 it is 1, so the member table is sent while the last step is still
                // pending.
                val mode = progressBar.max - progressBar.progress
                if (mode <= 1 && !finished) {
                    finished = true

                    logMessage("发送结果放到网管")
                    //通知网关
                    val mapCopy = HashMap<Int, DeviceItem>()
                    // The table starts from the baseline members. Successful removals are dropped
                    // and successful additions are added; failed operations leave the baseline
                    // entry as it was.
                    try {
                        mapCopy.putAll(previousDevices)
                    } catch (e: Exception) {
                        logMessage("sendDeviceMap putAll:$e")
                    }
                    try {
                        for (target in successList) {
                            // Each successful target is matched to a device by address and
                            // endpoint on this connection's gateway; targets that match no device
                            // change nothing.
                            val device = database
                                .findDeviceByAddress(gatewayConnection!!.gatewayDatabaseIndex, target.deviceAddress, target.endPoint)
                            if (device != null) {
                                val itemType = target.type
                                // The target's type is the operation code that the reply carried
                                // in its count field.
                                if (itemType != OPERATION_ADD_DEVICE) {
                                    try {
                                        if (itemType == OPERATION_REMOVE_DEVICE && mapCopy.containsKey(device.databaseIndex)) {
                                            mapCopy.remove(device.databaseIndex)
                                        }
                                    } catch (e: Exception) {
                                        logMessage("sendDeviceMap remove:$e")
                                    }
                                } else {
                                    try {
                                        // Only devices recorded in gatewayDevices during the
                                        // commit scan can be added, using the item built there.
                                        if (!mapCopy.containsKey(device.databaseIndex) && gatewayDevices.containsKey(device.databaseIndex)) {
                                            mapCopy[device.databaseIndex] = gatewayDevices[device.databaseIndex] as DeviceItem
                                        }
                                    } catch (e: Exception) {
                                        logMessage("sendDeviceMap:$e")
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        logMessage("mSuccessList forEach:$e")
                    }
                    //生成群组号
                    if (type == TYPE_ADD) {
                        // A new group takes the next free group number on the gateway. An edited
                        // group reuses its stored number and falls back to the next free one when
                        // the stored number is 0.
                        gateWayIndexTemp = database.nextGroupNum(gatewayConnection!!.gatewayDatabaseIndex)
                    } else if (type == TYPE_EDIT) {
                        gateWayIndexTemp = database.getGroupNum(group.databaseIndex)
                        //如果没找到，那么就生成一个
                        if (gateWayIndexTemp.toInt() == 0) {
                            gateWayIndexTemp = database.nextGroupNum(gatewayConnection!!.gatewayDatabaseIndex)
                        }
                    }
                    val sendDeviceMap = ArrayList<NamedPacket>()
                    try {
                        for (deviceItem in mapCopy.values) {
                            sendDeviceMap.add(NamedPacket(deviceItem.address, deviceItem.endPoint))
                        }
                    } catch (e: Exception) {
                        logMessage("sendDeviceMap forEach:$e")
                    }
                    // Members are sent in chunks of at most 70, each chunk carrying the total
                    // count and a 1-based index. 150 members give chunks of 70, 70 and 10 with
                    // indexes 1, 2 and 3, each stating a total of 150.
                    if (sendDeviceMap.size > 0) {
                        try {
                            val partitionedList = ListUtils.splitIntoChunks(70, sendDeviceMap)
                            // A Byte counter, so indexes only stay distinct up to 127 chunks.
                            var splitIndex: Byte = 1
                            for (partitioned in partitionedList) {
                                val connection = gatewayConnection!!
                                //设置群组下地址表
                                val command1 = SetGroupPacket.FACTORY.create(gatewayConnection!!, gateWayIndexTemp,
                                    groupAddress, ByteUtils.shortToBytes(sendDeviceMap.size), splitIndex, partitioned.size.toByte(), partitioned)
                                connection.sendPacket(command1)
                                splitIndex++
                            }
                        } catch (e: Exception) {
                            logMessage("ListSliceHelper slice：$e")
                        }

                    } else {//如果没找到，那么就给一个默认的设备
                        // With no members left, the table still goes out with one entry: a fixed
                        // address with endpoint 2.
                        val sendDeviceMap1 = ArrayList<NamedPacket>()
                        sendDeviceMap1.add(NamedPacket(byteArrayOf(0x01, 0x01), 2))
                        val connection = gatewayConnection!!
                        val command1 = SetGroupPacket.FACTORY.create(gatewayConnection!!, gateWayIndexTemp,
                            groupAddress, ByteUtils.shortToBytes(sendDeviceMap1.size), 1, 1, sendDeviceMap1)
                        connection.sendPacket(command1)
                    }
                }
            }
        }

        /**
         * Resets the tallies, then sends one packet per queued operation in list order. The group
         * entry comes first, so groupAddress is final before any device command uses it. The
         * COMMIT_CHANGES entry has no branch and reaches the else case. An exception stops the
         * remaining sends.
         */
        override fun onViewReady() {
            super.onViewReady()
            successList.clear()
            failList.clear()
            commandSize = 0
            try {
                for (process in operationList) {
                    val data = process.device
                    when (process.type) {
                        OPERATION_ADD_DEVICE -> {
                            if (data != null) {
                                logMessage("发送添加设备")
                                logMessage("mCommandSize++")
                                // commandSize counts only device operations and is the denominator
                                // of the progress hint.
                                commandSize++
                                val connection = gatewayConnection!!
                                // Additions use createWithKeyForAdd with the group address as
                                // payload; the packet is tagged with the device address through
                                // setIsNoCommandOrder.
                                val command = CommandPacket.createWithKeyForAdd(connection, data.address, data.endPoint, 0, 0, 0, groupAddress)
                                connection.sendPacket(command.setIsNoCommandOrder(data.address))
                            } else {
                                logMessage("发送添加设备！！空")
                            }
                        }
                        OPERATION_REMOVE_DEVICE -> {
                            if (data != null) {
                                commandSize++
                                logMessage("mCommandSize++")
                                logMessage("发送删除设备")
                                val connection = gatewayConnection!!
                                // Removals use createWithKey with the same arguments and tagging
                                // as additions.
                                val command = CommandPacket.createWithKey(connection, data.address, data.endPoint, 0, 0, 0, groupAddress)
                                connection.sendPacket(command.setIsNoCommandOrder(data.address))
                            } else {
                                logMessage("发送删除设备!!!空")
                            }
                        }
                        OPERATION_ADD_GROUP -> {
                            logMessage("发送添加群组")
                            //新建，需要新的群组号
                            groupNum = database.getNewDeviceAddress(gatewayConnection!!.gatewayInfo)
                            // Normally the commit handler has already allocated the address; this
                            // only runs if it is still two zero bytes.
                            if (addGroupAddress[0] == 0.toByte() && addGroupAddress[1] == 0.toByte()) {
                                addGroupAddress = database.getNewAddressForGroup(gatewayConnection!!.gatewayInfo)
                            }
                            groupAddress = addGroupAddress
                            // The name is read again from the field at send time and packed into
                            // the same 24-byte width used for the duplicate check.
                            name = ByteUtils.stringToBytes(findViewById<EditText>(R.id.groupEditName).text.toString(), 24)
                            //增加群组
                            //增加群组的时候不用管设备，只用管群组就行
                            val profile = Device.getProfileIDAndDeviceID(deviceType)
                            // Selected by deviceType. For type 1 it also depends on
                            // hasDischargeDevice from the commit scan. profile supplies the two
                            // two-byte pairs passed before it.
                            val profileBytes = when (deviceType) {
                                1 -> if (hasDischargeDevice) byteArrayOf(0x86.toByte(), 0x99.toByte()) else byteArrayOf(0x00, 0x00)
                                14 -> byteArrayOf(0x86.toByte(), 0x99.toByte())
                                20002 -> byteArrayOf(0x00, 0x04)
                                50001 -> byteArrayOf(0x00, 0x01)
                                40001 -> byteArrayOf(0x00, 0x03)
                                40002 -> byteArrayOf(0x00, 0x02)
                                else -> byteArrayOf(0x00, 0x00)
                            }
                            // For type 14, switchCount picks the three-byte variant for 3, the
                            // two-byte variant for 2, and the default for anything else.
                            val switchByte = when (deviceType) {
                                1 -> if (hasDischargeDevice) byteArrayOf(0x65, 0x22) else byteArrayOf(0x00, 0x00)
                                // 0x14 单路  0x15 双路  0x16 三路
                                14 -> when (switchCount) {
                                    2 -> byteArrayOf(0x65, 0x15)
                                    3 -> byteArrayOf(0x65, 0x16)
                                    else -> byteArrayOf(0x65, 0x14)
                                }
                                else -> byteArrayOf(0x00, 0x00)
                            }
                            logMessage("增加群组 mGroupNum   " + ByteUtils.bytesToShort(groupNum))
                            val connection = gatewayConnection!!
                            val command = SetDeviceOrGroupDataPacket.FACTORY
                                .create(gatewayConnection!!, groupNum, groupAddress,
                                    0xff.toByte(), name,
                                    byteArrayOf(profile[0], profile[1]), byteArrayOf(profile[2], profile[3]), profileBytes, switchByte,
                                    ByteBuffers.fourBytes,
                                    ByteBuffers.eightBytes)

                            connection.sendPacket(command)
                        }

                        // Edit mode keeps the stored number and address and picks the profile by
                        // the stored group type rather than deviceType. The lookup tables are the
                        // same as for a new group.
                        OPERATION_CHANGE_GROUP -> {
                            groupNum = group.num
                            groupAddress = group.deviceAddress
                            name = ByteUtils.stringToBytes(findViewById<EditText>(R.id.groupEditName).text.toString(), 24)
                            val profile = Device.getProfileIDAndDeviceID(group.deviceType)
                            val profileBytes = when (group.deviceType) {
                                1 -> if (hasDischargeDevice) byteArrayOf(0x86.toByte(), 0x99.toByte()) else byteArrayOf(0x00, 0x00)
                                14 -> byteArrayOf(0x86.toByte(), 0x99.toByte())
                                20002 -> byteArrayOf(0x00, 0x04)
                                50001 -> byteArrayOf(0x00, 0x01)
                                40001 -> byteArrayOf(0x00, 0x03)
                                40002 -> byteArrayOf(0x00, 0x02)
                                else -> byteArrayOf(0x00, 0x00)
                            }
                            val switchByte = when (group.deviceType) {
                                1 -> if (hasDischargeDevice) byteArrayOf(0x65, 0x22) else byteArrayOf(0x00, 0x00)
                                14 -> when (switchCount) {
                                    2 -> byteArrayOf(0x65, 0x15)
                                    3 -> byteArrayOf(0x65, 0x16)
                                    else -> byteArrayOf(0x65, 0x14)
                                }
                                else -> byteArrayOf(0x00, 0x00)
                            }
                            val gw = gatewayConnection!!
                            val command = SetDeviceOrGroupDataPacket.FACTORY.create(gatewayConnection!!, groupNum, groupAddress,
                                0xff.toByte(), name,
                                byteArrayOf(profile[0], profile[1]), byteArrayOf(profile[2], profile[3]),
                                profileBytes,
                                switchByte,
                                ByteBuffers.fourBytes,
                                ByteBuffers.eightBytes)
                            gw.sendPacket(command)

                        }
                        else ->{
                            logMessage("包含一条未知命令")
                        }
                    }
                }
            } catch (e: Exception) {
                logMessage("mOperationList forEach:$e")
            }
            logMessage("mCommandSize $commandSize")
            logMessage("===分析完毕===")
        }


        /**
         * Any dismissal closes the activity, including the dismissal after a failed group step.
         */
        override fun onDismiss2() {
            super.onDismiss2()
            finish()
            logMessage("对话框消失了")
        }

        override fun dismissDialog() {
            super.dismissDialog()
            logMessage("onFinish!更新群组完毕")
        }

        override fun onCancel(fromUser: Boolean) {
            super.onCancel(fromUser)
            logMessage("用户取消了对话框")
        }

        /**
         * flag true files the reply as a failure. The reply fields are mapped across: count
         * becomes the target's operation type and type becomes its endpoint.
         */
        fun onDeviceResult(response : DeviceAddressFlagMessage){
            try {
                val queue = if (response.flag) failList else successList
                queue.add(DeviceTarget(
                    type = response.count,
                    deviceAddress = response.deviceAddress,
                    endPoint = response.type
                ))
            } catch (e: Exception) {
                logMessage("GroupEditDevice :$e")
            }
            updateProgress()

        }

        /**
         * A failed group step dismisses the dialog, with a specific toast for code 2 (creating) or
         * 3 (committing). A successful code 3 reports success, posts the group's database index
         * and closes. The progress is refreshed for every code except 3.
         */
        fun onGroupResult (result : PacketNumMessage){
            try {
                val queue = if (result.flag) failList else successList
                queue.add(DeviceTarget(result.count, ByteBuffers.twoBytes, 0))
            } catch (e: Exception) {
                logMessage("GroupEditGroup :$e")
            }

            if (result.flag) {

                if (result.count == 2) {
                    runOnUiThread { showLongToast(getString(R.string.createGroupFailed)) }
                } else if (result.count == 3) {
                    runOnUiThread { showLongToast(getString(R.string.commitToGatewayFail)) }
                }
                dialog.dismiss()
            }else if (result.count != 2 && result.count == 3){
                runOnUiThread { updateToastShort(getString(if (type == TYPE_ADD) R.string.group_added else R.string.group_updated)) }
                postEvent(IntArgHolder(group.databaseIndex))
                dialog.dismiss()
                finish()
            }
            if (result.count != 3){
                updateProgress()
            }

        }
    }

    /**
     * TYPE_ADD and TYPE_EDIT are the values of the diverType extra. The OPERATION codes are both
     * list entry types and the codes replies carry in their count field.
     */
    companion object {
        private const val TYPE_ADD = 1
        private const val TYPE_EDIT = 0
        private const val OPERATION_ADD_DEVICE = 0
        private const val OPERATION_REMOVE_DEVICE = 1
        private const val OPERATION_ADD_GROUP = 2
        private const val OPERATION_COMMIT_CHANGES = 3
        private const val OPERATION_CHANGE_GROUP = 4
    }
    private inner class OperationItem (val type: Int, val device: DeviceItem)
    /**
     * Serialises as the address bytes followed by the endpoint byte, and getSize counts the same
     * fields, so a two-byte address gives a size of 3.
     */
    private class DeviceTarget(val type: Int, val deviceAddress: ByteArray, val endPoint: Byte) : Packet(){
        override fun getSize(): Int {
            val cursor = ByteCursor()
            cursor.advanceBy(deviceAddress)
            cursor.advanceOne(endPoint)
            return cursor.offset
        }
        override fun toByteArray(): ByteArray {
            val builder = PacketBuilder()
            builder.addBytes(deviceAddress)
            builder.addByte(endPoint)
            return builder.toByteArray()
        }
    }

    /**
     * 组设置
     */
    private fun commitGroupSettings(haveStateSwitch: Boolean, haveSensor: Boolean, haveMinDim: Boolean) {
        // onLayoutReady fills the panel from the stored parameter record; onPostShow validates the
        // inputs, sends the parameter writes to the group address and saves an 8-byte record
        // locally.
        showGroupParamsDialog(originalName, haveStateSwitch, haveSensor, haveMinDim,object : SettingsPanel() {
            override fun onPostShow() {
                super.onPostShow()

                // An empty field gets the same range message as an out-of-range value, and nothing
                // is sent.
                if (lifeHourEditText.text.toString().isEmpty()) {
                    showRangeError(10000, 65500, getString(R.string.lifehour))
                    return
                }

                val lifeHour = lifeHourEditText.text.toString().toInt()

                val isSaveStatus = if (saveStateSwitch.isCheck) 1 else 0
                val isSaveOffStatus = if (saveOffStateSwitch.isCheck) 1 else 0

                val sensorTime: Int
                // Choosing no automatic run forces the sensor time to 0 and skips its field.
                if (noAutoCheckBox.isChecked) {
                    sensorTime = 0
                } else {
                    if (autoRunSensorTimeEdit.text.toString().isEmpty()) {
                        showRangeError(0, 5000, getString(R.string.autorunsensortime))
                        return
                    }
                    sensorTime = autoRunSensorTimeEdit.text.toString().toInt()
                }

                if (dayLightMinDimEdit.text.toString().isEmpty()) {
                    showRangeError(0, 30, getString(R.string.delayLightMinBrightnesss))
                    return
                }

                val daylightMinDim = dayLightMinDimEdit.text.toString().toInt()

                val daylightResetCounter = resetNumText.text.toString().toInt()

                // Ranges: life hours 10000 to 65500, sensor time 0 to 5000, minimum dim 0 to 30.
                // Every check finishes before the first packet is sent.
                if (!ByteUtils.isInRange(lifeHour, 10000, 65500)) {
                    showRangeError(10000, 65500, getString(R.string.lifehour))
                    return
                }
                if (!ByteUtils.isInRange(sensorTime, 0, 5000)) {
                    showRangeError(0, 5000, getString(R.string.autorunsensortime))
                    return
                }
                if (!ByteUtils.isInRange(daylightMinDim, 0, 30)) {
                    showRangeError(0, 30, getString(R.string.delayLightMinBrightnesss))
                    return
                }

                // The life-hour packet carries b1 in reverse byte order, while the saved record
                // keeps b1 as returned.
                val b1 = ByteUtils.shortToBytes(lifeHour)
                // Without a connection the method stops before any packet is sent or anything is
                // saved.
                val conn = gatewayConnection ?: run {
                    showToastByResOnUi(R.string.gateway_error)
                    return
                }
                // Every write targets the group's own address and endpoint with the same header
                // arguments; only the length byte and payload differ.
                val groupAddress = group.deviceAddress
                val groupEndPoint = group.endPoint
                // set life hour
                val command1 = CommandPacket.createSequenced(conn, groupAddress, groupEndPoint,
                            byteArrayOf(0xff.toByte(), 0xee.toByte()), 2, 0.toByte(), 1, 0.toByte(), 0.toByte(),
                                byteArrayOf(5), byteArrayOf(0x00, 0x00, 0x21, b1[1], b1[0]))
                conn.sendPacket(command1)

                // set saving status
                val command = CommandPacket.createSequenced(conn, groupAddress, groupEndPoint,
                            byteArrayOf(0xff.toByte(), 0xee.toByte()), 2, 0.toByte(), 1, 0.toByte(), 0.toByte(),
                                byteArrayOf(4), byteArrayOf(0x02, 0x00, 0x20, isSaveStatus.toByte()))
                // Only this write is tagged with setIsNoCommandOrder.
                conn.sendPacket(command.setIsNoCommandOrder(group.deviceAddress))

                // set saving off-status
                val command2 = CommandPacket.createSequenced(conn, groupAddress, groupEndPoint,
                            byteArrayOf(0xff.toByte(), 0xee.toByte()), 2, 0.toByte(), 1, 0.toByte(), 0.toByte(),
                                byteArrayOf(4), byteArrayOf(0x23, 0x00, 0x20, isSaveOffStatus.toByte()))
                conn.sendPacket(command2)

                // set sensor time
                val b2 = ByteUtils.shortToBytes(sensorTime)
                val command5: CommandPacket = CommandPacket.createSequenced(conn, groupAddress, groupEndPoint,
                        byteArrayOf(0xff.toByte(), 0xee.toByte()), 2, 0.toByte(), 1, 0.toByte(), 0.toByte(),
                            byteArrayOf(5), byteArrayOf(0x03, 0x00, 0x21, b2[1], b2[0]))
                conn.sendPacket(command5)

                // set daylight min dim
                if (haveSensor) {
                    // The minimum-dim write is sent only for sensor groups, but the value is still
                    // saved in the local record.
                    val command3 = CommandPacket.createSequenced(conn, groupAddress, groupEndPoint,
                                byteArrayOf(0xff.toByte(), 0xee.toByte()), 2, 0.toByte(), 1, 0.toByte(), 0.toByte(),
                                    byteArrayOf(4), byteArrayOf(0x17, 0x00, 0x20, daylightMinDim.toByte()))
                    conn.sendPacket(command3)
                }

                // set daylight reset counter
                val command6 = CommandPacket.createSequenced(conn, groupAddress, groupEndPoint,
                        byteArrayOf(0xff.toByte(), 0xee.toByte()), 2, 0.toByte(), 1, 0.toByte(), 0.toByte(),
                            byteArrayOf(4), byteArrayOf(0x22, 0x00, 0x20, daylightResetCounter.toByte()))
                conn.sendPacket(command6)

                //保存数据
                val builder = PacketBuilder()
                // Record layout: life hours (2 bytes), save state, save off state, sensor time (2
                // bytes), minimum dim, reset counter. These are the offsets onLayoutReady reads
                // back from params3.
                builder.addBytes(b1)
                builder.addByte(isSaveStatus.toByte())
                builder.addByte(isSaveOffStatus.toByte())
                builder.addBytes(b2)
                builder.addByte(daylightMinDim.toByte())
                builder.addByte(daylightResetCounter.toByte())
                val val1 = builder.toByteArray()
                database.updateDeviceTempC(group.databaseIndex, val1)
                // No reply is awaited: the dialog closes and the screen finishes 3 seconds after
                // sending.
                progressDialog = showProgressRoundDialog(getString(R.string.settingInProgress))
                handler2.postDelayed({
                    runOnUiThread {
                        progressDialog?.dismiss()
                        updateToastShort(getString(R.string.settingDone))
                        finish()
                    }
                }, 3000L)
            }

            // Defaults are 50000 hours, states off, 30 for sensor time, 0 for minimum dim and 4
            // for the reset counter. A stored record replaces them only if it has at least 8 bytes
            // and is not all zero.
            override fun onLayoutReady() {
                super.onLayoutReady()
                val d = database.getDeviceByIndex(group.databaseIndex)
                val params = d?.params3
                var lifeHour = 50000
                var saveState: Byte = 0
                var saveOffState: Byte = 0
                var sensorTime = 30

                var minDimHour: Byte = 0
                var daylightResetNum: Byte = 4


                if (null != params && params.size >= 8 && !ByteUtils.isAllZero(params)) {
                    lifeHour = ByteUtils.bytesToShort(params.copyOfRange(0, 2))
                    saveState = params[2]
                    saveOffState = params[3]
                    sensorTime = ByteUtils.bytesToShort(params.copyOfRange(4, 6))
                    minDimHour = params[6]
                    daylightResetNum = params[7]
                }
                lifeHourEditText.setText(lifeHour.toString())
                saveStateSwitch.setCheck(saveState == 1.toByte())
                saveOffStateSwitch.setCheck(saveOffState == 1.toByte())
                // A stored sensor time of 0 is shown as the no-automatic option.
                noAutoCheckBox.setChecked(sensorTime == 0)
                autoRunSensorTimeEdit.setText(sensorTime.toString())
                dayLightMinDimEdit.setText(minDimHour.toString())
                resetNumText.setText(daylightResetNum.toString())
            }
        })
    }

    /**
     * Maps a picked or stored type code to an icon, a label and a normalised deviceType. Codes not
     * listed leave all three unchanged.
     */
    private fun setDeviceTypeView(newType:Int){
        when(newType){
            1 ->{
                findViewById<ImageView>(R.id.groupEditType).setImageResource(R.drawable.group_onoff)
                findViewById<TextView>(R.id.groupEditTypeText).setText(R.string.lights)
                deviceType = 1
            }
            2 -> {
                findViewById<ImageView>(R.id.groupEditType).setImageResource(R.drawable.group_lightbulb)
                findViewById<TextView>(R.id.groupEditTypeText).setText(R.string.group_type_dimmable_light)
                deviceType = 2
            }
            4, 40001 -> {
                findViewById<ImageView>(R.id.groupEditType).setImageResource(R.drawable.group_floorheating_ic)
                findViewById<TextView>(R.id.groupEditTypeText).setText(R.string.floor_heating)
                deviceType = 40001
            }
            5, 50001 -> {
                findViewById<ImageView>(R.id.groupEditType).setImageResource(R.drawable.group_humidifier_ic)
                findViewById<TextView>(R.id.groupEditTypeText).setText(R.string.group_type_humidifier)
                deviceType = 50001
            }
            10 -> {
                findViewById<ImageView>(R.id.groupEditType).setImageResource(R.drawable.group_lightbulb_rgb)
                findViewById<TextView>(R.id.groupEditTypeText).setText(R.string.group_type_rgb_dimming_light)
                deviceType = 10
            }
            20002 -> {
                findViewById<ImageView>(R.id.groupEditType).setImageResource(R.drawable.group_lightbulb)
                findViewById<TextView>(R.id.groupEditTypeText).setText(R.string.artisan_lights)
                deviceType = 20002
            }
            13, 30001 -> {
                findViewById<ImageView>(R.id.groupEditType).setImageResource(R.drawable.group_humidifier_ic)
                findViewById<TextView>(R.id.groupEditTypeText).setText(R.string.group_type_humidifier)
                deviceType = 30001
            }
            14 -> {
                // For an existing switch group the icon follows the stored group's two-way or
                // three-way flag; new groups get the default icon.
                if (type == TYPE_EDIT) {
                    when {
                        group.isTwoSWitch -> {
                            findViewById<ImageView>(R.id.groupEditType).setImageResource(R.drawable.icon_group_switch_circle)
                        }
                        group.isThreeSWitch -> {
                            findViewById<ImageView>(R.id.groupEditType).setImageResource(R.drawable.icon_group_switch_square)
                        }
                        else -> {
                            findViewById<ImageView>(R.id.groupEditType).setImageResource(R.drawable.icon_group_switch_normal)
                        }
                    }
                } else {
                    findViewById<ImageView>(R.id.groupEditType).setImageResource(R.drawable.icon_group_switch_normal)
                }
                findViewById<TextView>(R.id.groupEditTypeText).setText(R.string.switch_lights)
                deviceType = 14
            }
            40002 -> {
                findViewById<ImageView>(R.id.groupEditType).setImageResource(R.drawable.group_onoff)
                findViewById<TextView>(R.id.groupEditTypeText).setText(R.string.curtains)
                deviceType = 40002
            }
        }
        // In add mode any type change, even to the same type, empties the selection, so devices
        // picked for one type never carry over to another.
        if (type == TYPE_ADD){
            selectedDevices.clear()
        }
    }
}
