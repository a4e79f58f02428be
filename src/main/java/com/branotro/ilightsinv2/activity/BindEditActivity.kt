/*
 * Lets the user pick, per channel, which devices or groups a stored device is bound to, and sends
 * the matching bind commands through the gateway. onCreate runs a fixed chain: loadBindDevice
 * reads the device and its saved channel indexes, then resolveMode, loadChannelNames,
 * loadDeviceList, initToolbar and setupRecyclerView build the screen from that state. The adapter
 * reads the shared channel index fields for its checkboxes and writes them on each row tap.
 * onChannelClick switches which of those fields it edits. saveBinding turns the chosen indexes
 * into packets according to the bound device's deviceType.
 */
package com.branotro.ilightsinv2.activity

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.HorizontalScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.base.BaseToolbarActivity
import com.branotro.ilightsinv2.command.CommandPacket
import com.branotro.ilightsinv2.command.SceneBindCommand
import com.branotro.ilightsinv2.command.SetChannelAddressesCommand
import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.device.Device
import com.branotro.ilightsinv2.dialog.PanelLifecycle
import com.branotro.ilightsinv2.util.ByteBuffers
import com.branotro.ilightsinv2.util.ByteUtils
import com.branotro.ilightsinv2.util.DeviceSorter
import com.branotro.ilightsinv2.viewholder.DeviceHolder
import com.branotro.ilightsinv2.viewholder.DividerDecoration

/**
 * 设备配置界面
 */
class BindEditActivity : BaseToolbarActivity() {


    /**
     * 模式 0 : 单通道
     *      1 : 多通道
     */
    private var mode = 0
    /**
     * Assigned only in loadBindDevice and only when a gateway is found for the device; onCreate
     * checks isInitialized before anything reads it.
     */
    private lateinit var gatewayConnection: GatewayConnection
    /**
     * Sentinel for "no device chosen"; getDeviceByIndex maps it to emptyDevice when it is not a
     * deviceMap key.
     */
    private val noIndex = -1

    /**
     * 如果只有一个模式并且是单通道
     * 那么只显示第一个配置组件列表
     */
    private var deviceList = ArrayList<Device>()
    /**
     * Second list, used only in mode 1, where it backs every channel other than channel 1.
     */
    private var deviceList2 = ArrayList<Device>()

    /**
     * Keyed by databaseIndex so a channel index can be turned back into a Device at save time. It
     * stores the original list entry, never a clone made in classifyDevice or addTouchPanelDevice.
     */
    private val deviceMap = HashMap<Int, Device>()

    /**
     * Channel whose index field the list shows and edits, from 1 to 4; starts on channel 1.
     */
    private var selectedChannel = 1
    private lateinit var adapter: ChannelDeviceAdapter

    /**
     * Database index from the intent; stays noIndex when the extra is absent.
     */
    private var bindIntentIndex = noIndex
    /**
     * Replaced by the stored device in loadBindDevice; the default instance stays only when the
     * lookup returns null, and the activity then finishes.
     */
    private var bindDevice = Device()

    /**
     * One database index per channel, each noIndex or a databaseIndex from the lists. They are
     * loaded from the last bind record, changed by row taps and read by saveBinding.
     */
    private var channel1Index = noIndex
    private var channel2Index = noIndex
    private var channel3Index = noIndex
    private var channel4Index = noIndex

    /**
     * Always four names, one per channel button, indexed 0 to 3 for channels 1 to 4.
     */
    private lateinit var channelNames : Array<String>
    /**
     * Shared fallback that getDeviceByIndex returns for unmapped indexes, so save code can read
     * its fields without null checks.
     */
    private val emptyDevice = Device()


    override fun getLayoutResId(): Int {
        return R.layout.activity_bind_edit
    }


    /**
     * The order matters. mode must be set before loadDeviceList splits the lists, channelNames
     * before initToolbar and the adapter index it, and adapter before onChannelClick can use it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadBindDevice()
        // loadBindDevice may already have called finish without assigning the connection, so
        // everything after this would touch an uninitialized lateinit.
        if (!::gatewayConnection.isInitialized) return
        resolveMode()
        loadChannelNames()
        setToolbarTitle()
        loadDeviceList()
        initToolbar()
        setupRecyclerView()
    }


    /**
     * 根据传递过来的设备类型数据 判断 是单通道模式还是多通道模式
     */
    private fun resolveMode() {
        // Any type not listed, including 30002 and 50002, falls to mode 0, a single list for all
        // channels.
        when(bindDevice.deviceType){
            3 -> {
                mode = 1
            }
            11 -> {
                mode = 0
            }
            13, 30001, 50001 -> {
                mode = 1
            }
            15, 16 -> {
                mode = 0
            }
            5 -> {
                mode = 1
            }
            6, 7, 8, 9 -> {
                mode = 0
            }
            else -> {
                mode = 0
            }
        }
    }

    private fun getDeviceByIndex(index: Int) : Device {
        // An index of noIndex, or one whose device was never added to deviceMap, yields
        // emptyDevice. So an empty channel still supplies an address and endpoint to the commands.
        return if (deviceMap.containsKey(index)) deviceMap[index]!! else emptyDevice
    }

    private fun saveBinding(){
        // Remote connections get a toast and the screen closes with nothing sent.
        if (gatewayConnection.isRemote){
            showToastByResOnUi(R.string.text_g_remote_no_implement)
            finish()
            return
        }

        // All four are resolved even for types that use only one or two channels; unused ones are
        // simply ignored.
        val device1 = getDeviceByIndex(channel1Index)
        val device2 = getDeviceByIndex(channel2Index)
        val device3 = getDeviceByIndex(channel3Index)
        val device4 = getDeviceByIndex(channel4Index)

        // Types missing from every branch send nothing and drop through to the final finish.
        when (bindDevice.deviceType){
            3 -> {
                // The first packet goes to the bound device itself, with the channel 2 target in
                // the first pair and channel 1 in the second. This matches loadBindDevice, which
                // reads channel 2 from bindDatabaseIndex1 for type 3.
                SceneBindCommand.factory.create(
                    gatewayConnection,
                    bindDevice.deviceAddress, bindDevice.endPoint,
                    device2.deviceAddress, device2.endPoint,
                    device1.deviceAddress, device1.endPoint,
                    ByteBuffers.twoBytes, 0,
                    ByteBuffers.twoBytes, 0
                ).setIsNoCommandOrder(bindDevice.deviceAddress)
                    .let {
                        gatewayConnection.sendPacket(
                            it, false
                        )
                    }

                //这个代码是 对绑定的组件进行记忆列表移除
                database.getBindDeviceList(bindDevice.databaseIndex,
                    gatewayConnection.gatewayDatabaseIndex)
                    .forEach {
                        // bindDatabaseIndex1 is the previously stored channel 2 target for type 3.
                        val device = database.getDeviceOrPlaceholder(it.bindDatabaseIndex1)
                        // An unbind packet goes to the old target when channel 2 is now empty (id
                        // 0), or when it now holds a different non-zero id. An unchanged target is
                        // left alone so it is not cleared and then rebound.
                        if ((device2.id == 0 && device.id != 0) ||
                            (device2.id != 0 && device.id != 0 && device.id != device2.id)){
                            // Every address pair is ByteBuffers.twoBytes with endpoint 0.
                            SceneBindCommand.factory.create(
                                gatewayConnection,
                                device.deviceAddress, device.endPoint,
                                ByteBuffers.twoBytes, 0,
                                ByteBuffers.twoBytes, 0,
                                ByteBuffers.twoBytes, 0,
                                ByteBuffers.twoBytes, 0
                            ).also {
                                // setIsNoCommandOrder is applied only when the old target is a
                                // device, not otherwise.
                                if (device.isDevice) it.setIsNoCommandOrder(device.deviceAddress)
                            }.let {
                                gatewayConnection.sendPacket(
                                    it,
                                    false
                                )
                            }
                        }
                    }

                //绑定组件
                if (device2.id != 0){
                    // A group target passes its own address and endpoint in the fourth pair. For a
                    // single device that pair becomes ByteBuffers.twoBytes with endpoint 0.
                    val address = if (device2.isGroup) device2.deviceAddress else ByteBuffers.twoBytes
                    val point = (if (device2.isGroup) device2.endPoint else 0).toByte()
                    // The binding is sent to the channel 2 device itself, carrying channel 1 and
                    // the bound device as further address pairs.
                    SceneBindCommand.factory.create(
                        gatewayConnection,
                        device2.deviceAddress, device2.endPoint,
                        ByteBuffers.twoBytes, 0,
                        device1.deviceAddress, device1.endPoint,
                        address, point,
                        bindDevice.deviceAddress, bindDevice.endPoint
                    ).also {
                        if (device2.isDevice) it.setIsNoCommandOrder(device2.deviceAddress)
                    }.let {
                        gatewayConnection.sendPacket(
                            it,
                            false
                        )
                    }
                }
            }
            // These types send one bind packet to the bound device, with channel 1 in the third
            // pair and channel 2 in the last.
            5, 13, 30001, 30002 , 50001, 50002-> {

                // The same group or device choice as in the type 3 branch, here based on the bound
                // device.
                val address = if (bindDevice.isGroup) bindDevice.deviceAddress else ByteBuffers.twoBytes
                val point = (if (bindDevice.isGroup) bindDevice.endPoint else 0).toByte()
                SceneBindCommand.factory.create(gatewayConnection,
                    bindDevice.deviceAddress, bindDevice.endPoint,
                    ByteBuffers.twoBytes, 0,
                    device1.deviceAddress, device1.endPoint,
                    address, point,
                    device2.deviceAddress, device2.endPoint
                ).also {
                    if (bindDevice.isDevice) it.setIsNoCommandOrder(bindDevice.deviceAddress)
                }.let {
                    gatewayConnection.sendPacket(it, false)
                }

                // The extra command is sent only when channel 1 has a non-zero endpoint, so an
                // empty channel 1 skips it.
                if (device1.endPoint != 0.toByte()) {
                    // version is 1 for a single device whose deviceVersion, read big-endian, is at
                    // least 0x0f. For a group it is worked out from the members below. Anything
                    // else gives 0.
                    val version = if (device1.isDevice &&
                        ByteUtils.bytesToIntBigEndian(device1.deviceVersion) >= 0x0f )
                        1
                    else if (device1.isGroup){
                        // Members that cannot be found are skipped. One member below 0x0f sets
                        // hasOldVersion, which pins isOldVersion to false for the rest of the
                        // loop. So the group yields 1 only when at least one member was found and
                        // every found member is at or above 0x0f. Example: versions 0x10 then 0x0a
                        // give 0; 0x10 then 0x12 give 1.
                        var isOldVersion = false
                        var hasOldVersion = false
                        database.getGroupDevicesByGroup(device1.databaseIndex)
                            .forEach {
                                val device = database.getDeviceByIndex(it.deviceDatabaseIndex)
                                if (device != null){
                                    if (ByteUtils.bytesToIntBigEndian(device.deviceVersion) < 0x0f){
                                        isOldVersion = false
                                        hasOldVersion = true
                                    }else if (!hasOldVersion){
                                        isOldVersion = true
                                    }
                                }
                            }
                       if (isOldVersion) 1 else 0
                    } else 0

                    // A raw command addressed to the bound device, whose four-byte payload ends
                    // with the computed version byte.
                    CommandPacket.createCommand(gatewayConnection, bindDevice.deviceAddress, bindDevice.endPoint,
                            byteArrayOf(255.toByte(), 238.toByte()), 2, 0, 1, 0, 0, 4, byteArrayOf( 0x25, 0x00, 0x20, version.toByte() )
                        ).let {
                            gatewayConnection.sendPacket(
                                it,
                                false
                            )
                        }
                }
            }
            // Nothing is sent until the message dialog closes. The return below skips the closing
            // finish so the screen stays open until then.
            11 -> {
                showMessageDialog(
                    getString(R.string.remotecontrolbindinfor),
                    object : PanelLifecycle(){
                        override fun onClose() {
                            // device1 to device4 were resolved before the dialog opened, so later
                            // taps on the list do not change what is sent.
                            gatewayConnection.sendPacket(
                                SetChannelAddressesCommand.FACTORY.create(
                                    gatewayConnection,
                                    bindDevice.deviceAddress,
                                    bindDevice.endPoint,
                                    device1.deviceAddress,
                                    device1.endPoint,
                                    device2.deviceAddress,
                                    device2.endPoint,
                                    device3.deviceAddress,
                                    device3.endPoint,
                                    device4.deviceAddress,
                                    device4.endPoint
                                ).setIsNoCommandOrder(bindDevice.deviceAddress), false
                            )
                            finish()
                        }
                    },

                )
                return
            }
            // All four channel addresses are written in one SetChannelAddressesCommand, in channel
            // order.
            6, 7, 8, 9 -> {
                gatewayConnection.sendPacket(
                    SetChannelAddressesCommand.FACTORY.create(
                        gatewayConnection,
                        bindDevice.deviceAddress,
                        bindDevice.endPoint,
                        device1.deviceAddress,
                        device1.endPoint,
                        device2.deviceAddress,
                        device2.endPoint,
                        device3.deviceAddress,
                        device3.endPoint,
                        device4.deviceAddress,
                        device4.endPoint
                    ).setIsNoCommandOrder(bindDevice.deviceAddress), false
                )

                finish()
                return
            }
            // Only channel 1 is written; the other three pairs are ByteBuffers.twoBytes with
            // endpoint 0.
            15, 16 -> {
                gatewayConnection.sendPacket(
                    SetChannelAddressesCommand.FACTORY.create(
                        gatewayConnection,
                        bindDevice.deviceAddress, bindDevice.endPoint,
                        device1.deviceAddress, device1.endPoint,
                        ByteBuffers.twoBytes, 0,
                        ByteBuffers.twoBytes, 0,
                        ByteBuffers.twoBytes, 0
                    ).setIsNoCommandOrder(bindDevice.deviceAddress), false
                )

                finish()
                return
            }
        }




        // Reached after the type 3 branch, the branch for types 5, 13, 30001, 30002, 50001 and
        // 50002, and any unlisted type.
        finish()
    }

    /**
     * 对toolbar配置 按设备类型显示通道选择按钮 未知类型则隐藏通道选择栏
     */
    private fun initToolbar() {
        // The number passed is how many channel buttons are shown, starting from channel 1. The
        // 901 check cuts the paired types down to one button.
        when(bindDevice.deviceType){
            3, 5, 13, 30001, 50001 -> {
                if (bindDevice.is901()){
                    setChannelButtonsVisible(1)
                }else{
                    setChannelButtonsVisible(2)
                }
            }
            6 , 8 -> {
                setChannelButtonsVisible(1)
            }
            7 -> {
                setChannelButtonsVisible(4)
            }
            9 -> {
                setChannelButtonsVisible(3)
            }
            11 -> {
                setChannelButtonsVisible(4)
            }
            15 , 16 -> {
                setChannelButtonsVisible(1)
            }
            else -> {
                // setChannelButtonsVisible always makes the scroll layout visible, so the GONE on
                // the next line must come after it to keep the bar hidden.
                setChannelButtonsVisible(0)
                findViewById<HorizontalScrollView>(R.id.bindItemEditChannelSelectLayout).visibility = View.GONE
            }
        }

        // All four labels are set even when fewer buttons are visible, which needs channelNames to
        // hold four entries.
        findViewById<Button>(R.id.bindItemEditChannel1).text = channelNames[0]
        findViewById<Button>(R.id.bindItemEditChannel2).text = channelNames[1]
        findViewById<Button>(R.id.bindItemEditChannel3).text = channelNames[2]
        findViewById<Button>(R.id.bindItemEditChannel4).text = channelNames[3]

        findViewById<Button>(R.id.bindItemEditSave).setOnClickListener {
            saveBinding()
        }
    }

    private fun loadChannelNames() {
        // These types label the first two channels device and sensor; all other types use numbered
        // channel names.
        channelNames = when(bindDevice.deviceType){
            3, 5, 13, 30001 , 50001, 15, 16-> {
                arrayOf(getString(R.string.device), getString(R.string.sensor), getString(R.string.channel3), getString(R.string.channel4))
            }
            else -> {
                arrayOf(getString(R.string.channel1), getString(R.string.channel2), getString(R.string.channel3), getString(R.string.channel4))
            }
        }
    }

    /**
     * 加载设备列表
     */
    private fun loadDeviceList() {
        // The gateway's devices come from the database and are sorted before any filtering, so
        // each list keeps that order.
        val list = DeviceSorter.forDevices(database.getDevicesByGateway(gatewayConnection.gatewayDatabaseIndex)).also {
            it.sortDevices()
        }.devices

        // Stays 0 when the bound device is a touch panel or has no bind records. classifyDevice
        // only treats a value above 0 as a panel id.
        var panelId = 0

        if (!bindDevice.isTouchPanel){
            val bindList = database.getBindDeviceList(bindDevice.databaseIndex, gatewayConnection.gatewayDatabaseIndex)

            if (bindList.isNotEmpty()){
                // Each record overwrites panelId, so the last record wins. Type 3 reads the device
                // from bindDatabaseIndex1, other types from bindDatabaseIndex4.
                bindList.forEach {
                    panelId = database.getDeviceOrPlaceholder(
                        if (bindDevice.deviceType == 3) it.bindDatabaseIndex1 else it.bindDatabaseIndex4
                    ).id
                }
            }
        }

        val fullList = ArrayList<Device>()
        list.forEach {
            when (bindDevice.deviceType){
                // A type 16 device lists only type 10 entries, and a 901 device only type 2
                // entries. Every other case goes through classifyDevice.
                16 -> {
                    if (it.deviceType == 10){
                        fullList.add(it)
                        deviceMap[it.databaseIndex] = it
                    }
                }
                else -> {
                    if (bindDevice.is901()){
                        if (it.deviceType == 2){
                            fullList.add(it)
                            deviceMap[it.databaseIndex] = it
                        }
                    }else{
                        classifyDevice(it, fullList, panelId)
                        // Every device is mapped here, whether or not classifyDevice added it to
                        // fullList.
                        deviceMap[it.databaseIndex] = it
                    }
                }
            }
        }

        if (mode == 0){
            deviceList = fullList
        }else if (mode == 1){
            // The bound device is left out only when both id and deviceType match. Types not in
            // either group are dropped in mode 1.
            fullList.forEach {
                if (it.id != bindDevice.id
                    || it.deviceType != bindDevice.deviceType){
                    when(it.deviceType){
                        1, 2, 10, 30002, 50002 -> {
                            deviceList.add(it)
                        }
                        5, 13, 30001, 50001 -> {
                            deviceList2.add(it)
                        }
                    }
                }
            }
        }
    }

    /**
     * 把设备归类到 面板 多控 多联 中
     * @param device Device
     * @param fullList ArrayList<Device>
     * @param touchPanelId 当前已绑定面板的id
     */
    private fun classifyDevice(device: Device, fullList : ArrayList<Device>, touchPanelId: Int) {
        //当控件为 面板 多联 多控时 才加载
        when(device.deviceType){
            // Types 1, 2 and 10 are always listed.
            1, 2, 10 ->{
                fullList.add(device)
            }
            4, 40002, 20002, 12 ->{
                addTouchPanelDevice(device, fullList)
            }
            // A device entry yields two copies: clone as a panel entry and clone2 as a sensor
            // entry. Entries that are not devices go to the else branch below as they are.
            5, 13, 30001, 50001 ->{
                if (device.isDevice){
                    val clone = device.clone() as Device
                    val clone2 = device.clone() as Device
                    clone2.setDesignationDeviceImage(R.drawable.img_panel_more)

                    // For 30001 and 50001 only clone2 is prepared, with the plain display name. No
                    // panel entry is added for them.
                    if (device.deviceType == 30001 || device.deviceType == 50001){
                        clone2.setDesignationDeviceTitle(device.getDisplayName(this))
                    }else{
                        // In this branch deviceType is 5 or 13. Type 13 gets designated type 30002
                        // and the dual image; type 5 gets 50002 and the 901 image.
                        if (device.deviceType == 30001 || device.deviceType == 13){
                            clone.setDesignationDeviceType(30002)
                            clone.setDesignationDeviceImage(R.drawable.img_panel_dual)
                        }else{
                            clone.setDesignationDeviceType(50002)
                            clone.setDesignationDeviceImage(R.drawable.img_panel_model_901)
                        }
                        clone.setDesignationDeviceTitle(device.getDisplayName(this) + " - " + getString(R.string.panel))
                        fullList.add(clone)
                        clone2.setDesignationDeviceTitle(device.getDisplayName(this) + " - " + getString(R.string.sensor))
                    }

                    if (!bindDevice.isTouchPanel){
                        // The sensor entry is shown when it is the panel already bound to this
                        // device. Otherwise it is shown only when the device is in no group and is
                        // free or bound back to this device.
                        if (touchPanelId > 0 && device.id == touchPanelId){
                            fullList.add(clone2)
                        }else if (database.getGroupIndexOfDevice(device.databaseIndex, gatewayConnection.gatewayDatabaseIndex) == 0){
                            val bindList = database.getBindDeviceList(device.databaseIndex, gatewayConnection.gatewayDatabaseIndex)

                            if (bindList.isNotEmpty()){
                                bindList.forEach {
                                    val d2 = database.getDeviceOrPlaceholder(it.bindDatabaseIndex4)
                                    // && binds tighter than ||. So the copy is added when the
                                    // record's fourth target is empty (id 0), or is a type 3
                                    // device with this bound device's id. Each matching record
                                    // adds it once more.
                                    if (d2.id == 0 || (d2.deviceType == 3) && d2.id == bindDevice.id){
                                        fullList.add(clone2)
                                    }
                                }
                            }else{
                                // A device with no bind records at all is treated as free and
                                // listed.
                                fullList.add(clone2)
                            }
                        }
                    }
                }else{
                    // Entries that are not devices follow the same rules as the sensor copy, but
                    // without the group membership check.
                    if (!bindDevice.isTouchPanel){
                        if (touchPanelId > 0 && device.id == touchPanelId){
                            fullList.add(device)
                        }else{
                            val bindList = database.getBindDeviceList(device.databaseIndex, gatewayConnection.gatewayDatabaseIndex)
                            if (bindList.isNotEmpty()){
                                bindList.forEach {
                                    val d2 = database.getDeviceOrPlaceholder(it.bindDatabaseIndex4)
                                    if (d2.id == 0 || (d2.deviceType == 3) && d2.id == bindDevice.id){
                                        fullList.add(device)
                                    }
                                }
                            }else{
                                fullList.add(device)
                            }
                        }
                    }
                }
            }
        }
    }

    private fun addTouchPanelDevice(
        device: Device,
        fullList: ArrayList<Device>
    ) {
        // Panel-type entries are listed only when the bound device is itself a touch panel that is
        // not a 901. Otherwise nothing is added.
        if(bindDevice.isTouchPanel && !bindDevice.is901()){
            if (device.isDevice){
                val clone = device.clone() as Device

                // Type 12 becomes designated type 20002 with the dual image, and type 4 becomes
                // 40002 with the 901 image. Both get the panel title suffix.
                if (device.deviceType == 4 || device.deviceType == 12 ){
                    if (device.deviceType == 12){
                        clone.setDesignationDeviceType(20002)
                        clone.setDesignationDeviceImage(R.drawable.img_panel_dual)
                    }else{
                        clone.setDesignationDeviceType(40002)
                        clone.setDesignationDeviceImage(R.drawable.img_panel_model_901)
                    }
                    clone.setDesignationDeviceTitle(device.getDisplayName(this) + " - " + getString(R.string.panel))
                    fullList.add(clone)
                } else{
                    // Device entries already of type 40002 or 20002 are listed unchanged.
                    fullList.add(device)
                }
            }else{
                // An entry that is not a device is listed only when its type is already 40002 or
                // 20002.
                if (device.deviceType == 40002 || device.deviceType == 20002)
                    fullList.add(device)
            }
        }
    }

    private fun setupRecyclerView() {
        // Must run after the lists are filled, because the adapter reads deviceList and
        // deviceList2 directly.
        adapter =  ChannelDeviceAdapter()
        findViewById<RecyclerView>(R.id.bindItemEditRecyclerView).layoutManager =
            LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.bindItemEditRecyclerView).adapter = adapter
        findViewById<RecyclerView>(R.id.bindItemEditRecyclerView).addItemDecoration(DividerDecoration(this))
    }

    /**
     * 顶部菜单按钮点击事件
     * 改变颜色和调整选中通道索引
     * @param view View
     */
    fun onChannelClick(view: View) {
        // All four buttons are reset first, then only the tapped one gets the frame background, so
        // exactly one looks selected.
        findViewById<Button>(R.id.bindItemEditChannel1).setBackgroundResource(R.drawable.ripple_button_bg_blue)
        findViewById<Button>(R.id.bindItemEditChannel2).setBackgroundResource(R.drawable.ripple_button_bg_blue)
        findViewById<Button>(R.id.bindItemEditChannel3).setBackgroundResource(R.drawable.ripple_button_bg_blue)
        findViewById<Button>(R.id.bindItemEditChannel4).setBackgroundResource(R.drawable.ripple_button_bg_blue)
        view.setBackgroundResource(R.drawable.ripple_channel_button_frame)

        // A view id outside the four buttons leaves selectedChannel unchanged, but the backgrounds
        // are still redrawn.
        when(view.id){
            R.id.bindItemEditChannel1 -> { selectedChannel = 1 }
            R.id.bindItemEditChannel2 -> { selectedChannel = 2 }
            R.id.bindItemEditChannel3 -> { selectedChannel = 3}
            R.id.bindItemEditChannel4 -> { selectedChannel = 4 }
        }

        // A full refresh is needed because item count, list source and checkbox state all depend
        // on selectedChannel.
        adapter.notifyDataSetChanged()
    }


    /**
     * 调整toolbar显示内容的数量
     */
    private fun setChannelButtonsVisible(maxCount: Int) {
        // Buttons are only ever made visible here, never hidden. Calling with 2 shows channels 1
        // and 2, and a value of 0 shows none.
        if (maxCount >= 4) showView(findViewById<Button>(R.id.bindItemEditChannel4))
        if (maxCount >= 3) showView(findViewById<Button>(R.id.bindItemEditChannel3))
        if (maxCount >= 2) showView(findViewById<Button>(R.id.bindItemEditChannel2))
        if (maxCount >= 1) showView(findViewById<Button>(R.id.bindItemEditChannel1))

        findViewById<HorizontalScrollView>(R.id.bindItemEditChannelSelectLayout).visibility = View.VISIBLE
    }

    private fun showView(view: View) {
        view.visibility = View.VISIBLE
    }

    private fun setToolbarTitle() {
        setTitle(R.string.text_bind_edit_component)
    }


    /**
     * 加载绑定的设备 及其各通道已绑定的设备索引
     */
    private fun loadBindDevice() {
        //初始化intent数据
        bindIntentIndex = intent.getIntExtra("BindDeviceDatabaseIndex", bindIntentIndex)

        //加载已绑定设备列表
        var invalidIntentData = false
        // A missing device, or a device whose gateway is not found, sets invalidIntentData. The
        // activity then toasts and finishes after this block.
        database.getDeviceByIndex(bindIntentIndex).also {
            if (it != null){
                bindDevice = it
                val connection = manager2.getGatewayByIndex(bindDevice.gatewayDatabaseIndex)

                // When no connection is found, records are looked up with gateway index 0, but the
                // block still ends up invalid.
                database.getBindDeviceList(bindDevice.databaseIndex, connection?.gatewayDatabaseIndex ?: 0)
                    .forEach { bind ->
                        when (bindDevice.deviceType) {
                            // Each record overwrites the channel indexes, so with several records
                            // the last one decides. Types not listed here keep every channel at
                            // noIndex.
                            3 -> {
                                channel1Index = bind.bindDatabaseIndex2
                                channel2Index = bind.bindDatabaseIndex1
                            }
                            5, 13 , 30001, 50001-> {
                                channel1Index = bind.bindDatabaseIndex2
                                channel2Index = bind.bindDatabaseIndex4
                            }
                            6, 7, 8, 9, 11 -> {
                                channel1Index = bind.bindDatabaseIndex1
                                channel2Index = bind.bindDatabaseIndex2
                                channel3Index = bind.bindDatabaseIndex3
                                channel4Index = bind.bindDatabaseIndex4
                            }
                            15, 16 -> {
                                channel1Index = bind.bindDatabaseIndex1
                            }
                        }
                    }

                // return@also leaves only this also block, so gatewayConnection stays
                // uninitialized, which onCreate checks for.
                gatewayConnection = connection ?: run{
                    invalidIntentData = true

                    return@also
                }
            }else {
                logError("传递过来的设备是空的")
                invalidIntentData = true
            }
        }

        if (invalidIntentData) run{
            showToastByResOnUi(R.string.text_g_device_not_connect)
            finish()
        }
    }

    /**
     * 组件列表的适配器
     */
    private inner class ChannelDeviceAdapter : RecyclerView.Adapter<DeviceHolder>(){

        /**
         * True only for the channel whose button was last tapped.
         */
        private fun isChannelSelected(index: Int): Boolean {
            return selectedChannel == index
        }

        /**
         * In mode 1, channel 1 shows deviceList and channels 2 to 4 all share deviceList2. Any
         * other mode shows an empty list.
         */
        override fun getItemCount(): Int = when(mode){
            0 -> deviceList.size
            1 -> (if (selectedChannel == 1) deviceList else deviceList2).size
            else -> {
                0
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceHolder {
            return DeviceHolder(this@BindEditActivity, parent)
        }

        override fun onBindViewHolder(holder: DeviceHolder, position: Int) {
            val device = when(mode){
                0 -> deviceList[position]
                // Must use the same list choice as getItemCount, or position could go past the end
                // of the list.
                1 -> (if (selectedChannel == 1) deviceList else deviceList2)[position]
                else -> {
                    holder.itemView.visibility = View.GONE
                    return
                }
            }

            // The row is used as a checklist: the checkbox is shown, the arrow hidden, and the
            // inner layout made non-clickable so taps go to itemView.
            holder.checkBox.visibility = View.VISIBLE
            holder.arrowView.visibility = View.GONE
            holder.iconView.setImageResource(device.displayImageID)
            holder.titleView.text = device.getDisplayName(this@BindEditActivity)
            holder.clickLayout.isClickable = false
            holder.clickLayout.isFocusable = false
            holder.clickLayout.background = null
            when(selectedChannel){
                // A row is checked when its databaseIndex equals the selected channel's index.
                // With one index per channel, at most one row per channel is checked unless
                // several entries share that databaseIndex.
                1 -> { holder.checkBox.isChecked = device.databaseIndex == channel1Index }
                2 -> { holder.checkBox.isChecked = device.databaseIndex == channel2Index }
                3 -> { holder.checkBox.isChecked = device.databaseIndex == channel3Index }
                4 -> { holder.checkBox.isChecked = device.databaseIndex == channel4Index }
            }


            " ".let { summary ->
                StringBuilder().also {
                    // Only the selected channel can match, so the summary is either empty or one
                    // channel name plus a trailing space. Example: channel 2 selected on a type 5
                    // device gives the sensor name and a space.
                    if (isChannelSelected(1) && channel1Index == device.databaseIndex)
                        it.append(channelNames[0] + summary)
                    if (isChannelSelected(2) && channel2Index == device.databaseIndex)
                        it.append(channelNames[1] + summary)
                    if (isChannelSelected(3) && channel3Index == device.databaseIndex)
                        it.append(channelNames[2] + summary)
                    if (isChannelSelected(4) && channel4Index == device.databaseIndex)
                        it.append(channelNames[3] + summary)
                }
            }.also {
                setSummaryText(holder, it.toString())
            }

            //对条目点击的设置
            holder.itemView.setOnClickListener {
                // Tapping the chosen row clears the channel to noIndex, and tapping another row
                // replaces it. Other channels are untouched, so one device may be chosen on
                // several channels.
                when(selectedChannel){
                    1 -> {
                        if (channel1Index == device.databaseIndex)
                            channel1Index = noIndex
                        else
                            channel1Index = device.databaseIndex
                    }
                    2 -> {
                        if (channel2Index == device.databaseIndex)
                            channel2Index = noIndex
                        else
                            channel2Index = device.databaseIndex
                    }
                    3 -> {
                        if (channel3Index == device.databaseIndex)
                            channel3Index = noIndex
                        else
                            channel3Index = device.databaseIndex
                    }
                    4 -> {
                        if (channel4Index == device.databaseIndex)
                            channel4Index = noIndex
                        else
                            channel4Index = device.databaseIndex
                    }
                }
                // Redraws every row so the previously checked row is cleared as well.
                adapter.notifyDataSetChanged()
            }
        }

        private fun setSummaryText(holder: DeviceHolder, summary: String){
            // An empty summary hides the subtitle, so rows with no chosen channel show only the
            // title.
            if (summary == ""){
                holder.subtitleView.visibility = View.GONE
            }else{
                holder.subtitleView.text = summary
                holder.subtitleView.visibility = View.VISIBLE
            }
        }
    }
}
