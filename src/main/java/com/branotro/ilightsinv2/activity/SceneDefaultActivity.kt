/*
 * Builds the default step of a scene: the user picks devices, timers and group entries across
 * three pager tabs and sets each one's target state. onCreate reads earlier selections from intent
 * extras, turns the manager's devices and timers into SceneDeviceDetail rows, and sorts them into
 * a flat device list, per-area lists, a timer list and a grouped list for the third tab. The
 * nested fragments keep no selection of their own. Their clicks and switches write into the
 * activity's maps and the shared row objects. saveAndFinish normalises the chosen states, posts
 * the timer and device maps as events and closes.
 */
package com.branotro.ilightsinv2.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.base.BaseFragment
import com.branotro.ilightsinv2.base.BaseToolbarActivity
import com.branotro.ilightsinv2.device.AreaInfo
import com.branotro.ilightsinv2.device.Device
import com.branotro.ilightsinv2.device.Scene
import com.branotro.ilightsinv2.message.DeviceMapHolder
import com.branotro.ilightsinv2.message.DeviceMapMessage
import com.branotro.ilightsinv2.g.message.SceneDevice.SceneDeviceDetail
import com.branotro.ilightsinv2.util.ByteBuffers
import com.branotro.ilightsinv2.util.DeviceSorter
import com.branotro.ilightsinv2.util.ByteUtils
import com.branotro.ilightsinv2.view.DualStateTextView
import com.branotro.ilightsinv2.view.FixIOSSwitch
import com.branotro.ilightsinv2.viewholder.DeviceHolder
import com.branotro.ilightsinv2.viewholder.DividerDecoration
import com.branotro.ilightsinv2.viewholder.TimerHolder
import com.google.android.material.tabs.TabLayout
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import kotlin.experimental.and

/**
 * Owns every collection the three tabs read. The fragments reach these through a cast of their
 * activity, so onCreate must fill them before the fragments' views are created.
 */
class SceneDefaultActivity : BaseToolbarActivity() {
    /**
     * Holds a row for each listed device that is not hidden, keyed by makeDeviceKeyOf. A later
     * device with the same key replaces the earlier row but keeps the earlier one's place in
     * deviceKeys.
     */
    private val deviceMap: HashMap<Long, SceneDeviceDetail> = HashMap()
    /**
     * Holds the chosen entries, seeded from the SceneDeviceList extra and posted by saveAndFinish.
     * The tabs add and remove rows here under sceneDeviceId, and loadDevices looks up earlier
     * picks by makeDeviceKeyOf.
     */
    private val selectedDevices: HashMap<Long, SceneDeviceDetail> = HashMap()
    /**
     * Lists deviceMap keys in first-seen order, minus any device an area has claimed. After the
     * area rows, these are the device tab's remaining rows.
     */
    private val deviceKeys: ArrayList<Long> = ArrayList()
    /**
     * Maps a device database index to its deviceMap key, so area membership rows, which carry only
     * the index, can find their entry. If two listed devices share an index, the later one wins.
     */
    private val deviceIdMap: HashMap<Int, Long> = HashMap()
    /**
     * Maps an area database index to that area's rows, which are keyed by device database index.
     */
    private val areaDeviceMap: HashMap<Int, HashMap<Int, SceneDeviceDetail>> = HashMap()
    /**
     * Holds only the areas that ended up with at least one row, sorted by name. They fill the top
     * of the device tab.
     */
    private val areaList: ArrayList<AreaInfo> = ArrayList()
    /**
     * Holds the chosen timers keyed by timer database index, seeded from the SceneTimerList extra.
     */
    private val timerMap: HashMap<Int, SceneDeviceDetail> = HashMap()
    /**
     * Holds every timer from the manager, sorted by name, for the timer tab.
     */
    private val timerList: ArrayList<SceneDeviceDetail> = ArrayList()
    private lateinit var sensorFragment: SensorFragment
    /**
     * Holds the hidden entries (type 3 and the four group codes), with channels 1 to 3 set to 255.
     * The third tab lists it after loadDevices replaces it with the sorter's result.
     */
    private var groupedDeviceList: ArrayList<SceneDeviceDetail> = ArrayList()
    private lateinit var fragmentArray: Array<BaseFragment>
    private lateinit var deviceFragment: DeviceFragment
    private lateinit var timerFragment: TimerFragment
    private lateinit var pagerTitle: Array<String>
    private lateinit var adapter: SectionsPagerAdapter
    private lateinit var animInBottomAlpha: Animation
    /**
     * True while the device tab shows the area and device list and the bottom button saves. False
     * while it shows one area's devices, when the button or back returns to the list.
     */
    private var canExit = true
    /**
     * The order of these calls matters. Titles and fragments must exist before setupViewPager
     * hands SectionsPagerAdapter to the pager, and loadDevices must fill the lists before the
     * fragments' onViewCreated reads them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadPagerTitles()
        checkSceneIntent()
        loadAnimation()
        setToolbarTitle()
        loadDevices()
        createFragments()
        setupViewPager()
        setupTabLayout()
        setupBottomButton()
    }

    /**
     * Routes this through onBackPressed, so it follows the same page-dependent back rules.
     */
    override fun initToast() {
        onBackPressed()
    }

    private fun loadDevices() {
        // A missing or null extra leaves selectedDevices empty. The cast is unchecked, so its key
        // and value types are not verified here.
        if (intent.hasExtra("SceneDeviceList")) {
            val deviceList =
                intent.getSerializableExtra("SceneDeviceList") as HashMap<Long, SceneDeviceDetail>?
            if (deviceList != null) {
                selectedDevices.putAll(deviceList)
            }
        }
        if (intent.hasExtra("SceneTimerList")) {
            // Timer selections arrive keyed by timer database index, the same key timerMap uses.
            val dataToTransferBetweenActivities =
                intent.getSerializableExtra("SceneTimerList") as HashMap<Int, SceneDeviceDetail>?
            if (dataToTransferBetweenActivities != null) {
                timerMap.putAll(dataToTransferBetweenActivities)
            }
        }
        // The sorter's passes run in this order: expandDesignated is given types 4, 5, 12 and 13,
        // then sortByDeviceGroup the listed types, then sortDevices. The loop below reads the
        // result.
        val deviceListBuilder =
            DeviceSorter.forDevices(manager2.getDevicesAndGroups(true, true, 0, false))
        deviceListBuilder.expandDesignated(this, 4, 5, 12, 13)
        deviceListBuilder.sortByDeviceGroup(false, 8, 9, 6, 7, 11, 15, 18, 19)
        deviceListBuilder.sortDevices()
        for (tempDevice in deviceListBuilder.devices) {
            // Group types get their scene code in the key as well. For example, a type-5 device at
            // index 7 keys as (50001 shl 32) or 7.
            val key = makeDeviceKeyOf(tempDevice)
            val oldDevice = selectedDevices[key]
            // A device behind a remote gateway is listed only if it was already chosen. That keeps
            // an earlier pick visible, though its row only shows a message when tapped.
            if (oldDevice == null && tempDevice.isGatewayRemote) {
                continue
            }
            // Each row is a fresh SceneDeviceDetail even when an earlier pick exists. Only
            // gatewayisRemote and sceneState are carried over from that pick below.
            val deviceNew = SceneDeviceDetail()
            deviceNew.deviceAddress = tempDevice.deviceAddress
            deviceNew.endPoint = tempDevice.endPoint
            deviceNew.gatewayDatabaseIndex = tempDevice.gatewayDatabaseIndex
            deviceNew.deviceDatabaseIndex = tempDevice.databaseIndex
            deviceNew.name = tempDevice.getDisplayName(this)
            deviceNew.ImageId = tempDevice.displayImageID
            deviceNew.DeviceType = tempDevice.deviceType
            deviceNew.factoryID = tempDevice.factoryID
            deviceNew.firmwareID = tempDevice.firmwareID
            // Group types are handled under their scene-specific type codes
            if (deviceNew.DeviceType == 5) {
                deviceNew.DeviceType = 50001
            } else if (deviceNew.DeviceType == 13) {
                deviceNew.DeviceType = 30001
            } else if (deviceNew.DeviceType == 4) {
                deviceNew.DeviceType = 40001
            } else if (deviceNew.DeviceType == 12) {
                deviceNew.DeviceType = 20001
            }
            // An earlier pick keeps its remote flag and states. A new row takes the remote flag
            // from the device.
            if (oldDevice != null) {
                deviceNew.gatewayisRemote = oldDevice.gatewayisRemote
                deviceNew.sceneState = oldDevice.sceneState
            } else {
                deviceNew.gatewayisRemote = tempDevice.isGatewayRemote
            }
            // hide marks entries that leave the device tab and go to groupedDeviceList instead.
            var hide = false
            // A channel at 0 is moved to 255, which the device tab shows as off. For example,
            // channels 1 to 3 at [0, 128, 0] on a three-way light become [255, 128, 255].
            if (deviceNew.isThreeWayLight) {
                if (deviceNew.sceneState[1].toInt() == 0) {
                    deviceNew.sceneState[1] = 255.toByte()
                }
                if (deviceNew.sceneState[2].toInt() == 0) {
                    deviceNew.sceneState[2] = 255.toByte()
                }
                if (deviceNew.sceneState[3].toInt() == 0) {
                    deviceNew.sceneState[3] = 255.toByte()
                }
            } else if (deviceNew.isTwoWayLight) {
                if (deviceNew.sceneState[1].toInt() == 0) {
                    deviceNew.sceneState[1] = 255.toByte()
                }
                if (deviceNew.sceneState[2].toInt() == 0) {
                    deviceNew.sceneState[2] = 255.toByte()
                }
            }
            // Set for types 2, 10, 20002 and 30002, whose bytes 4 and 5 are cleared below when the
            // level is zero.
            var isScenePowerDevice = false
            when (deviceNew.DeviceType) {
                // Type 3 is hidden and marked with 34 in byte 0, which saveAndFinish checks.
                3 -> {
                    hide = true
                    deviceNew.sceneState[0] = 34
                }

                // Byte 1 is forced to 7 for types 14 and 16, the same value the switch handler
                // writes.
                14,
                16 -> deviceNew.sceneState[1] = 7

                // A type 17 entry with no command gets 3, which the row shows as stop.
                17 -> {
                    if (deviceNew.sceneState[1].toInt() == 0) {
                        deviceNew.sceneState[1] = 3
                    }
                }

                // The four group codes from the remap above are hidden and marked with 42 in byte
                // 0, which saveAndFinish checks.
                40001,
                50001,
                20001,
                30001 -> {
                    hide = true
                    deviceNew.sceneState[0] = 42
                }

                2,
                10,
                20002,
                30002 -> isScenePowerDevice = true
            }
            // When level byte 1 is 0, bytes 4 and 5 are zeroed too.
            if (isScenePowerDevice) {
                if (deviceNew.sceneState[1].toInt() == 0) {
                    deviceNew.sceneState[4] = 0
                    deviceNew.sceneState[5] = 0
                }
            }
            // Hidden entries get channels 1 to 3 forced to 255 and go only to groupedDeviceList.
            // They never enter deviceMap or deviceIdMap, so no area can claim them.
            if (hide) {
                deviceNew.sceneState[1] = 255.toByte()
                deviceNew.sceneState[2] = 255.toByte()
                deviceNew.sceneState[3] = 255.toByte()
                groupedDeviceList.add(deviceNew)
            } else {
                // A key goes into deviceKeys once even if the sorter yields it twice; the later
                // row replaces the earlier one in deviceMap.
                if (!deviceMap.containsKey(key)) {
                    deviceKeys.add(key)
                }
                deviceMap[key] = deviceNew
                deviceIdMap[tempDevice.databaseIndex] = key
            }
        }

        // Each timer becomes a row with a two-byte zero address and endpoint 0, plus its
        // NUL-trimmed UTF-8 name, its start and end times and its repeat settings.
        val timers = manager2.getTimers()
        Collections.sort(timers, DeviceSorter.NameComparator(3))
        for (tempTime in timers) {
            val dataToTransferBetweenActivities = timerMap[tempTime.databaseIndex]
            val deviceNew = SceneDeviceDetail()
            deviceNew.deviceAddress = ByteArray(2)
            deviceNew.endPoint = 0
            deviceNew.timeNum = tempTime.getNum()
            deviceNew.timeName = tempTime.name
            deviceNew.name = ByteUtils.trimNul(String(tempTime.name, Charsets.UTF_8))
            deviceNew.repeatType = tempTime.repeatType
            deviceNew.repeatCycle = tempTime.repeatCycle
            deviceNew.startHour = tempTime.startHour
            deviceNew.startMinute = tempTime.startMinute
            deviceNew.endHour = tempTime.endHour
            deviceNew.endMinute = tempTime.endMinute
            deviceNew.gatewayDatabaseIndex = tempTime.gatewayIndex
            deviceNew.deviceDatabaseIndex = tempTime.databaseIndex
            // A timer chosen earlier keeps its active state and scene state. timerMap still holds
            // the earlier object, so the tab's toggle removes it by index and re-adds this row.
            if (dataToTransferBetweenActivities != null) {
                deviceNew.sceneActiveState = dataToTransferBetweenActivities.sceneActiveState
                deviceNew.sceneState = dataToTransferBetweenActivities.sceneState
            }
            timerList.add(deviceNew)
        }
        // added makes sure an area enters areaList only once, when its first row is placed.
        var added = false
        for (area in manager2.getAreas()) {
            added = false
            var areaDevices: HashMap<Int, SceneDeviceDetail>
            // Every area record with this name is merged into one map under this area's database
            // index.
            for (areaDeviceListTemp in manager2.getAreasByName(area.areaName)) {
                for (areaDeviceTemp in database.getAreaDevices(areaDeviceListTemp)) {
                    // The map is fetched again for each membership row, so rows gathered from
                    // earlier records of the same name stay in it.
                    areaDevices = areaDeviceMap[area.databaseIndex] ?: HashMap()
                    // Only devices that reached deviceMap count. Hidden entries and devices that
                    // were not listed are skipped.
                    if (deviceIdMap.containsKey(areaDeviceTemp.deviceDatabaseIndex)) {
                        val key = deviceIdMap[areaDeviceTemp.deviceDatabaseIndex]
                        if (deviceMap.containsKey(key)) {
                            val sceneDeviceDetail = deviceMap[key]
                            if (sceneDeviceDetail != null) {
                                areaDevices[areaDeviceTemp.deviceDatabaseIndex] = sceneDeviceDetail
                                // A device claimed by an area leaves deviceKeys, so it shows under
                                // its area and not also in the flat list. remove matches by value,
                                // and the key appears there at most once.
                                deviceKeys.remove(key)
                            }
                        }
                    }
                    if (!added && areaDevices.size > 0) {
                        added = true
                        areaList.add(area)
                    }
                    // The map is stored even when it is empty, so areaDeviceMap can hold areas
                    // that areaList leaves out.
                    areaDeviceMap[area.databaseIndex] = areaDevices
                }
            }
        }
        if (areaList.size > 0) {
            Collections.sort(areaList, DeviceSorter.NameComparator(2))
        }
        // Hidden entries are sorted only after all of them have been collected.
        val builder = DeviceSorter.forExtDevices(groupedDeviceList)
        builder.sortExtDevices()
        groupedDeviceList = builder.extDevices
    }

    private fun checkSceneIntent() {
        // Without a Scene extra, a toast is shown and finish is called.
        if (intent.hasExtra("Scene")) {
            val scene = intent.getSerializableExtra("Scene") as Scene
        } else {
            showShortToast("没有传递Scene进来，正在退出 SceneDefaultActivity")
            finish()
        }
    }

    private fun setupTabLayout() {
        // Tab labels come from SectionsPagerAdapter.getPageTitle once the pager is linked.
        findViewById<TabLayout>(R.id.sceneDefaultTabLayout)
            .setupWithViewPager(findViewById(R.id.sceneDefaultViewPager))
    }

    private fun setToolbarTitle() {
        setTitle(R.string.title_act_default)
    }

    private fun setupViewPager() {
        // A limit of 3 keeps all three tabs' fragments alive, so their lists and scroll positions
        // stay in place when paging.
        findViewById<ViewPager>(R.id.sceneDefaultViewPager).offscreenPageLimit = 3
        // The adapter reads fragmentArray and pagerTitle, so createFragments and loadPagerTitles
        // must have run first.
        adapter = supportFragmentManager.let { SectionsPagerAdapter(it) }
        findViewById<ViewPager>(R.id.sceneDefaultViewPager).adapter = adapter
        findViewById<ViewPager>(R.id.sceneDefaultViewPager).addOnPageChangeListener(
            object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {
                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                }

                override fun onPageSelected(position: Int) {
                }
            }
        )
    }

    /**
     * Normalises each chosen device before posting. Ordinary rows get active state 0. Rows marked
     * 42 or 34 in byte 0 get active state 1, with channels 1 to 3 at 255.
     */
    private fun saveAndFinish() {
        var item: SceneDeviceDetail
        for ((_, value) in selectedDevices) {
            item = value
            // For rows without a marker, the light-channel and per-type defaults from loadDevices
            // are applied again, because the tabs may have changed the bytes since then.
            if (item.sceneState[0] != 42.toByte() && item.sceneState[0] != 34.toByte()) {
                item.sceneActiveState = 0
                if (item.isThreeWayLight) {
                    if (item.sceneState[1].toInt() == 0) {
                        item.sceneState[1] = 255.toByte()
                    }
                    if (item.sceneState[2].toInt() == 0) {
                        item.sceneState[2] = 255.toByte()
                    }
                    if (item.sceneState[3].toInt() == 0) {
                        item.sceneState[3] = 255.toByte()
                    }
                } else if (item.isTwoWayLight) {
                    if (item.sceneState[1].toInt() == 0) {
                        item.sceneState[1] = 255.toByte()
                    }
                    if (item.sceneState[2].toInt() == 0) {
                        item.sceneState[2] = 255.toByte()
                    }
                }
                // Every branch ends in continue, so only rows marked 42 or 34 reach the marker
                // handling after this block.
                when (item.DeviceType) {
                    2,
                    10,
                    20002,
                    30002 -> {
                        if (item.sceneState[1].toInt() == 0) {
                            item.sceneState[4] = 0
                            item.sceneState[5] = 0
                        }
                    }

                    14 -> item.sceneState[1] = 7
                    16 -> item.sceneState[1] = 7
                    17 -> {
                        if (item.sceneState[1].toInt() == 0) {
                            item.sceneState[1] = 3
                        }
                    }

                    else -> {
                        continue
                    }
                }
                continue
            }
            // Marker rows get channels 1 to 3 at 255 and active state 1, whatever the tabs set
            // there. Byte 4, which the third tab's switch writes, is left unchanged.
            item.sceneState[1] = 255.toByte()
            item.sceneState[2] = 255.toByte()
            item.sceneState[3] = 255.toByte()
            item.sceneActiveState = 1
        }
        // Timers are saved with active state 2. A missing address gets ByteBuffers.twoBytes
        // so the receiver never sees null.
        for ((_, value) in timerMap) {
            value.sceneActiveState = 2
            if (value.deviceAddress == null) {
                value.deviceAddress = ByteBuffers.twoBytes
            }
        }
        // Timers are posted before devices, and then the activity closes.
        postEvent(DeviceMapHolder(timerMap))
        postEvent(DeviceMapMessage(selectedDevices))
        finish()
    }

    /**
     * On the device tab, back first leaves an open area. On the third tab it defers to the sensor
     * fragment's canGoBack. On any other tab it closes the activity.
     */
    override fun onBackPressed() {
        if (findViewById<ViewPager>(R.id.sceneDefaultViewPager).currentItem == 0) {
            if (!canExit) {
                initToolbar()
            } else {
                super.onBackPressed()
            }
        } else if (findViewById<ViewPager>(R.id.sceneDefaultViewPager).currentItem == 2) {
            if (!sensorFragment.canGoBack) {
                sensorFragment.reset()
            } else {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Returns the device tab from one area's devices to the area and device list. With canExit
     * true, getItemCount counts areas plus deviceKeys again, and the notify redraws that list.
     */
    private fun initToolbar() {
        findViewById<Button>(R.id.fragmentBottomButton).setText(R.string.text_btn_next)
        canExit = true
        deviceFragment.adapter.notifyDataSetChanged()
        deviceFragment.requireView().findViewById<RecyclerView>(R.id.fragmentRecyclerView)
            .startAnimation(animInBottomAlpha)
    }

    private fun loadAnimation() {
        // The activity and the device fragment each load their own instance of this animation.
        animInBottomAlpha = loadAnimation(R.anim.module_scene_anim_transition_to_left)
    }

    private fun setupBottomButton() {
        // The bottom button saves, or, inside an area, returns to the list; canExit picks which.
        findViewById<Button>(R.id.fragmentBottomButton)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (canExit) {
                        saveAndFinish()
                    } else {
                        initToolbar()
                    }
                }
            })
    }

    private fun loadPagerTitles() {
        // The order must match fragmentArray: device, timer, sensor.
        pagerTitle = arrayOf<String>(
            getString(R.string.device),
            getString(R.string.timer),
            getString(R.string.sensor)
        )
    }

    /**
     * Index 0 is the device tab, 1 the timer tab and 2 the sensor tab; onBackPressed relies on
     * indices 0 and 2.
     */
    private fun createFragments() {
        deviceFragment = DeviceFragment()
        timerFragment = TimerFragment()
        sensorFragment = SensorFragment()
        fragmentArray = arrayOf(
            deviceFragment, timerFragment as BaseFragment,
            sensorFragment as BaseFragment
        )
    }

    override fun getLayoutResId(): Int = R.layout.module_scene_activity_default

    // Posted, as a click or switch callback may run while the list lays out its rows.
    fun refreshAdapterAt(adapter: RecyclerView.Adapter<*>, index: Int) {
        handler2.post(SceneNotifyItemRunnable(adapter, index))
    }

    /**
     * Posted like refreshAdapterAt, and used when a whole list is replaced, as on entering an
     * area.
     */
    private fun refreshAdapter(adapter: RecyclerView.Adapter<*>) {
        handler2.post(SceneNotifyDataRunnable(adapter))
    }

    /**
     * Maps group types 4, 5, 12 and 13 to the codes loadDevices writes into DeviceType, so a key
     * built from a Device matches the row's type. Other types are used as they are.
     */
    private fun makeDeviceKeyOf(device: Device): Long {
        when (device.deviceType) {
            4 -> return makeDeviceKey(40001, device.databaseIndex)

            5 -> return makeDeviceKey(50001, device.databaseIndex)

            12 -> return makeDeviceKey(20001, device.databaseIndex)

            13 -> return makeDeviceKey(30001, device.databaseIndex)

            else -> return makeDeviceKey(device.deviceType, device.databaseIndex)
        }
    }

    /**
     * Decides whether an entry may join preSelectList without clashing with a related entry
     * already in it, judged by byte 4 of sceneState and by membership. Single devices (1, 2, 10,
     * 30002, 50002) are refused when their group is chosen with byte 4 set. Group entries (3,
     * 30001, 50001) check each member. Types 20002/40002 and 20001/40001 check the partner key one
     * type code away at the same index. Any other type returns true.
     */
    fun canSelectDevice(
        sceneDeviceNew: SceneDeviceDetail,
        preSelectList: HashMap<Long, SceneDeviceDetail>
    ): Boolean {
        when (sceneDeviceNew.DeviceType) {
            1, 2, 10, 30002, 50002 -> {
                // groupsOfDevice yields at most one group. An empty result means the device has no
                // group, and it is allowed.
                val deviceGroups = groupsOfDevice(
                    sceneDeviceNew.deviceDatabaseIndex, sceneDeviceNew.gatewayDatabaseIndex
                )
                if (!deviceGroups.isEmpty()) {
                    var checkKey: Long
                    var preSelected: SceneDeviceDetail?
                    for (deviceGroup in deviceGroups) {
                        // The group's key is built the same way loadDevices builds keys, so it
                        // finds the group's row under its scene code.
                        checkKey = makeDeviceKeyOf(deviceGroup)
                        if (preSelectList.containsKey(checkKey)) {
                            preSelected = preSelectList[checkKey]
                            if (preSelected != null) {
                                if (preSelected.sceneState[4].toInt() != 0) {
                                    return false
                                }
                            }
                        }
                    }
                }
                return true
            }

            3, 30001, 50001 -> {
                // Lists the member devices of this group on its gateway.
                val groupedDevices = database.getDevicesInGroupsOfGateway(
                    sceneDeviceNew.deviceDatabaseIndex, sceneDeviceNew.gatewayDatabaseIndex
                )
                if (!groupedDevices.isEmpty()) {
                    var checkKey: Long
                    var preSelected: SceneDeviceDetail?
                    for (groupedDevice in groupedDevices) {
                        showShortToast(
                            "deviceName " + ByteUtils.bytesToString(groupedDevice.deviceName) +
                                " deviceType " + groupedDevice.deviceType
                        )
                        // Members of types 5 and 13 are looked up under codes 1 and 2; other
                        // members are looked up by makeDeviceKeyOf.
                        when (groupedDevice.deviceType) {
                            5 -> checkKey = makeDeviceKey(1, groupedDevice.databaseIndex)

                            13 -> checkKey = makeDeviceKey(2, groupedDevice.databaseIndex)

                            else -> {
                                checkKey = makeDeviceKeyOf(groupedDevice)
                            }
                        }
                        if (preSelectList.containsKey(checkKey)) {
                            preSelected = preSelectList[checkKey]
                            if (preSelected != null) {
                                // When the chosen member is itself a group entry, the member's
                                // byte 4 decides; otherwise the new entry's own byte 4 decides. In
                                // both cases, a new entry already in the list by equality is
                                // refused.
                                if (preSelected.DeviceType == 3 || preSelected.DeviceType == 30001 || preSelected.DeviceType == 50001) {
                                    //当前选择了组，设备列表中存在组的设备，不可选择
                                    if (preSelectList.containsValue(sceneDeviceNew)) {
                                        return false
                                    }
                                    if (preSelected.sceneState[4].toInt() != 0) {
                                        return false
                                    }
                                } else {
                                    if (preSelectList.containsValue(sceneDeviceNew)) {
                                        return false
                                    }
                                    if (sceneDeviceNew.sceneState[4].toInt() != 0) {
                                        return false
                                    }
                                }
                            }
                        }
                    }
                }
                return true
            }

            20002, 40002 -> {
                // Checks the partner key one code lower at the same index. For example, 40002 at
                // index 9 checks (40001 shl 32) or 9.
                val checkKey = makeDeviceKey(
                    sceneDeviceNew.DeviceType - 1,
                    sceneDeviceNew.deviceDatabaseIndex
                )
                if (preSelectList.containsKey(checkKey)) {
                    val preSelected = preSelectList[checkKey]
                    if (preSelected != null) {
                        // Only the partner's byte 4 matters here; a partner with byte 4 at 0 does
                        // not block.
                        if (preSelected.sceneState[4].toInt() != 0) {
                            return false
                        }
                    }
                }
                return true
            }

            20001, 40001 -> {
                // Checks the partner one code higher. For example, 20001 at index 4 checks (20002
                // shl 32) or 4, and the new entry's own byte 4 decides.
                val checkKey = makeDeviceKey(
                    sceneDeviceNew.DeviceType + 1,
                    sceneDeviceNew.deviceDatabaseIndex
                )
                if (preSelectList.containsKey(checkKey)) {
                    if (preSelectList.containsValue(sceneDeviceNew)) {
                        return false
                    }
                    if (sceneDeviceNew.sceneState[4].toInt() != 0) {
                        return false
                    }
                }
                return true
            }

            else -> return true
        }
    }

    /** The group (of the dimmable group types) the device belongs to on its gateway, if any. */
    private fun groupsOfDevice(deviceIndex: Int, gatewayIndex: Int): List<Device> {
        // A group index of 0 means no group. Otherwise the result is the device row at that index,
        // dropped when the lookup returns null.
        val groupIndex = database.getGroupIndexOfDevice(deviceIndex, gatewayIndex)
        return listOfNotNull(if (groupIndex == 0) null else database.getDeviceByIndex(groupIndex))
    }

    // Device type in the high 32 bits, database index in the low bits
    private fun makeDeviceKey(deviceType: Int, databaseIndex: Int): Long {
        // Worked example: type 50001 and index 7 give 50001 × 4294967296 + 7 = 214752659767303.
        val deviceType0 = deviceType.toLong()
        val databaseIndex0 = databaseIndex.toLong()
        val typeL = deviceType0 shl 32
        return typeL or databaseIndex0
    }

    /**
     * First tab. selectedDevices here holds the open area's rows and is separate from the
     * activity's map of chosen entries. Only an area click fills it.
     */
    class DeviceFragment : BaseFragment() {
        lateinit var adapter: DeviceAdapter

        var selectedDevices: ArrayList<SceneDeviceDetail> = ArrayList()
        private lateinit var animInBottomAlpha: Animation

        /**
         * Casts on each read, so it is valid only while the fragment is attached to a
         * SceneDefaultActivity.
         */
        val sceneActivity: SceneDefaultActivity
            get() = activity as SceneDefaultActivity

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            loadAnimation()
            setupRecyclerView()
        }

        private fun loadAnimation() {
            animInBottomAlpha = activity.loadAnimation(R.anim.module_scene_anim_transition_to_left)
        }

        /**
         * adapter is lateinit and set here, so the activity's initToolbar needs this view to exist
         * first.
         */
        private fun setupRecyclerView() {
            adapter = DeviceAdapter()
            requireView().findViewById<RecyclerView>(R.id.fragmentRecyclerView)
                .layoutManager = LinearLayoutManager(activity)
            requireView().findViewById<RecyclerView>(R.id.fragmentRecyclerView).adapter =
                adapter
            requireView().findViewById<RecyclerView>(R.id.fragmentRecyclerView)
                .addItemDecoration(DividerDecoration(activity))
        }

        override val layoutId: Int
            get() = R.layout.module_scene_fragment

        /**
         * Takes rows from the activity while canExit is true (areas first, then deviceKeys), and
         * from the fragment's selectedDevices inside an area.
         */
        inner class DeviceAdapter : RecyclerView.Adapter<DeviceHolder>() {
            // The member panels (BrightnessClickListener, ColorClickListener) reach the tab through it.
            val fragment: DeviceFragment
                get() = this@DeviceFragment

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceHolder {
                return DeviceHolder(activity, parent)
            }

            override fun getItemCount(): Int {
                // For example, 2 areas and 3 unclaimed keys give 5 rows; inside an area with 4
                // rows, the count is 4.
                return if (sceneActivity.canExit) sceneActivity.deviceKeys.size + sceneActivity.areaList.size else selectedDevices.size
            }

            @SuppressLint("SetTextI18n")
            override fun onBindViewHolder(deviceHolder: DeviceHolder, i: Int) {
                var item: Any?
                if (sceneActivity.canExit) {
                    if (i < sceneActivity.areaList.size) {
                        item = sceneActivity.areaList.get(i)
                    } else {
                        // For example, position 3 with 2 areas reads deviceKeys[1].
                        val j = i - sceneActivity.areaList.size
                        val key = sceneActivity.deviceKeys.get(j)
                        item = sceneActivity.deviceMap.get(key)
                    }
                } else {
                    item = selectedDevices.get(i)
                }

                // A key with no deviceMap entry shows an empty row.
                if (item == null) {
                    deviceHolder.hideContent()
                } else {
                    if (item is AreaInfo) {
                        val areaInfo = item
                        // Area rows reuse the device holder after resetState, and tapping one
                        // opens that area.
                        deviceHolder.resetState()
                        deviceHolder.iconView.setImageResource(R.drawable.selector_scene_default_users)
                        deviceHolder.titleView.text = areaInfo.getDisplayName(deviceHolder.titleView.context)
                        deviceHolder.itemView.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View) {
                                sceneActivity.canExit = false
                                // The area's rows are gathered in map order and sorted, and the
                                // list is replaced before the posted refresh runs.
                                selectedDevices.clear()
                                val areaDevices = sceneActivity.areaDeviceMap[areaInfo.databaseIndex]
                                if (areaDevices != null) {
                                    for ((_, value) in areaDevices) {
                                        selectedDevices.add(value)
                                    }
                                }

                                val builder = DeviceSorter.forExtDevices(selectedDevices)
                                builder.sortExtDevices()
                                selectedDevices = builder.extDevices
                                // The whole-list refresh is posted, while the slide animation and
                                // the button's back label change at once.
                                sceneActivity.refreshAdapter(adapter)
                                requireView().findViewById<RecyclerView>(R.id.fragmentRecyclerView)
                                    .startAnimation(animInBottomAlpha)
                                sceneActivity.findViewById<Button>(R.id.fragmentBottomButton)
                                    .setText(R.string.text_btn_back)
                            }
                        })
                    } else if (item is SceneDeviceDetail) {
                        val deviceDetail = item

                        val gateway = sceneActivity.database.getGatewayByIndex(deviceDetail.gatewayDatabaseIndex)
                        // The gateway's params2 sets the colour-temperature range used by the
                        // panels and subtitles; it is 0 when the gateway is not found.
                        val temperatureRange = gateway?.params2 ?: 0

                        // The switch calls its listener on every setCheck: the last bind's listener goes first.
                        deviceHolder.switchView.setOnCheckChangeListener(null)
                        deviceHolder.checkBox.isEnabled = false
                        deviceHolder.titleView.text = deviceDetail.name
                        // Tapping the row's click area toggles the entry in the activity's chosen
                        // map. Remote-gateway rows only show a message, and a refused add shows
                        // the light notice without changing anything.
                        deviceHolder.clickLayout.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View) {
                                if (deviceDetail.gatewayisRemote) {
                                    setTitleRes(R.string.text_local_not_support_this_feature)
                                    return
                                }
                                if (sceneActivity.selectedDevices
                                        .containsKey(deviceDetail.sceneDeviceId)
                                ) {
                                    sceneActivity.selectedDevices
                                        .remove(deviceDetail.sceneDeviceId)
                                } else {
                                    if (sceneActivity.canSelectDevice(
                                            deviceDetail,
                                            sceneActivity.selectedDevices
                                        )
                                    ) {
                                        sceneActivity.selectedDevices[deviceDetail.sceneDeviceId] =
                                            deviceDetail
                                    } else {
                                        val tips: String =
                                            getString(R.string.selectLightNotice)
                                        showToast(tips)
                                        return
                                    }
                                }
                                sceneActivity.refreshAdapterAt(adapter, deviceHolder.adapterPosition)
                            }
                        })
                        // Type 17 has no switch. It is bound as on, and its command appears in the
                        // subtitle.
                        if (deviceDetail.DeviceType == 17) {
                            deviceHolder.bindState(true)
                            deviceHolder.switchView.visibility = View.GONE
                        } else {
                            deviceHolder.switchView.visibility = View.VISIBLE
                            // For switches, the toggle shows on when any gang byte from 2 up to
                            // the gang count is non-zero, reaching byte 4 for three gangs.
                            if (deviceDetail.isSWitch) {
                                if (deviceDetail.isOneSWitch) {
                                    deviceHolder.switchView.setCheck(
                                        deviceDetail.sceneState[2].toInt() != 0
                                    )
                                } else if (deviceDetail.isTwoSWitch) {
                                    deviceHolder.switchView.setCheck(
                                        deviceDetail.sceneState[2].toInt() != 0 || deviceDetail.sceneState[3].toInt() != 0
                                    )
                                } else {
                                    deviceHolder.switchView.setCheck(
                                        deviceDetail.sceneState[2].toInt() != 0 || deviceDetail.sceneState[3].toInt() != 0 || deviceDetail.sceneState[4].toInt() != 0
                                    )
                                }
                            } else if (deviceDetail.DeviceType == 16) {
                                deviceHolder.switchView.setCheck(
                                    deviceDetail.sceneState[2].toInt() != 0
                                )
                            } else if (deviceDetail.DeviceType == 17) {
                                deviceHolder.switchView.setCheck(
                                    deviceDetail.sceneState[1].toInt() != 0 && deviceDetail.sceneState[1].toInt() != 3
                                )
                            } else if (deviceDetail.DeviceType == 1 && deviceDetail.isThreeWayLight) {

                                deviceHolder.switchView.setCheck(
                                    deviceDetail.sceneState[1] and 255.toByte() != 255.toByte() || deviceDetail.sceneState[2] and 255.toByte() != 255.toByte() || deviceDetail.sceneState[3] and 255.toByte() != 255.toByte()
                                )
                            } else if (deviceDetail.DeviceType == 1 && deviceDetail.isTwoWayLight) {
                                deviceHolder.switchView.setCheck(
                                    deviceDetail.sceneState[1] and 255.toByte() != 255.toByte() || deviceDetail.sceneState[2] and 255.toByte() != 255.toByte()
                                )
                            } else {
                                // Other types show on when level byte 1 is non-zero.
                                deviceHolder.switchView.setCheck(
                                    deviceDetail.sceneState[1].toInt() != 0
                                )
                            }
                            deviceHolder.bindState(deviceHolder.switchView.isCheck())
                            // Remote-gateway rows get a switch that cannot be clicked.
                            deviceHolder.switchView.setClickable(!deviceDetail.gatewayisRemote)
                        }
                        // Writes the toggle into sceneState of the shared row, then posts a redraw
                        // of this row.
                        deviceHolder.switchView.setOnCheckChangeListener(object :
                            FixIOSSwitch.OnCheckChangeListener {
                            override fun onCheckChanged(isChecked: Boolean, smooth: Boolean) {
                                if (deviceDetail.gatewayisRemote) {
                                    setTitleRes(R.string.text_local_not_support_this_feature)
                                    return
                                }

                                // For type 17, on sends 1, shown as up, and off sends 3, shown as
                                // stop.
                                if (deviceDetail.DeviceType == 17) {
                                    if (isChecked) {
                                        deviceDetail.sceneState[1] = 1
                                    } else {
                                        deviceDetail.sceneState[1] = 3
                                    }
                                } else {
                                    // Turning on sets each channel of a multi-channel light to
                                    // 254. For other types, if the level is 0, the level becomes
                                    // 1, and a colour type whose colour bytes are all 0 gets byte
                                    // 2 set to 153. A level already above 0 is left as it is.
                                    if (isChecked) {
                                        if (deviceDetail.isThreeWayLight) {
                                            deviceDetail.sceneState[1] = 254.toByte()
                                            deviceDetail.sceneState[2] = 254.toByte()
                                            deviceDetail.sceneState[3] = 254.toByte()
                                        } else if (deviceDetail.isTwoWayLight) {
                                            deviceDetail.sceneState[1] = 254.toByte()
                                            deviceDetail.sceneState[2] = 254.toByte()
                                        } else {
                                            if (deviceDetail.sceneState[1].toInt() == 0) {
                                                deviceDetail.sceneState[1] = 1
                                                when (deviceDetail.DeviceType) {
                                                    2 -> if (deviceDetail.sceneState[2].toInt() == 0 && deviceDetail.sceneState[3].toInt() == 0) {
                                                        deviceDetail.sceneState[2] = 153.toByte()
                                                    }

                                                    10 -> if (deviceDetail.sceneState[2].toInt() == 0 && deviceDetail.sceneState[3].toInt() == 0 && deviceDetail.sceneState[4].toInt() == 0 && deviceDetail.sceneState[5].toInt() == 0) {
                                                        deviceDetail.sceneState[2] = 153.toByte()
                                                    }

                                                    20002, 30002 -> if (deviceDetail.sceneState[2].toInt() == 0 && deviceDetail.sceneState[3].toInt() == 0) {
                                                        deviceDetail.sceneState[2] = 153.toByte()
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        // Turning off puts channels back to 255, or sets level 0
                                        // for single-level types.
                                        if (deviceDetail.isThreeWayLight) {
                                            deviceDetail.sceneState[1] = 255.toByte()
                                            deviceDetail.sceneState[2] = 255.toByte()
                                            deviceDetail.sceneState[3] = 255.toByte()
                                        } else if (deviceDetail.isTwoWayLight) {
                                            deviceDetail.sceneState[1] = 255.toByte()
                                            deviceDetail.sceneState[2] = 255.toByte()
                                        } else {
                                            deviceDetail.sceneState[1] = 0
                                        }

                                    }

                                    // Types 14 and 16 end with byte 1 at 7 and gang bytes 2 to 4
                                    // all set to the switch state, overriding the branches above.
                                    if (deviceDetail.DeviceType == 14 || deviceDetail.DeviceType == 16) {
                                        deviceDetail.sceneState[1] = 7
                                        deviceDetail.sceneState[2] = (if (isChecked) 1 else 0).toByte()
                                        deviceDetail.sceneState[3] = (if (isChecked) 1 else 0).toByte()
                                        deviceDetail.sceneState[4] = (if (isChecked) 1 else 0).toByte()
                                    }
                                }
                                sceneActivity.refreshAdapterAt(
                                    adapter,
                                    deviceHolder.adapterPosition
                                )
                            }
                        })
                        // The checkbox only mirrors the selection. It is disabled, and only the
                        // click area changes it.
                        deviceHolder.checkBox.isChecked =
                            sceneActivity.selectedDevices
                                .containsKey(deviceDetail.sceneDeviceId)
                        when (deviceDetail.DeviceType) {
                            // For types 1, 40002 and 50002, multi-channel lights keep a
                            // refresh-only row click, while one-channel lights open the brightness
                            // panel.
                            1, 40002, 50002 -> {
                                deviceHolder.toggleHint(deviceHolder.switchView.isCheck())
                                deviceHolder.itemView.setOnClickListener {
                                    sceneActivity.refreshAdapterAt(adapter, deviceHolder.adapterPosition)
                                }
                                // A one-channel light's target level is set on the brightness panel.
                                if (!deviceDetail.isThreeWayLight && !deviceDetail.isTwoWayLight) {
                                    deviceHolder.itemView.setOnClickListener(
                                        BrightnessClickListener(this@DeviceAdapter, deviceDetail, temperatureRange, deviceHolder))
                                }
                                // Each channel shows its percentage, or the off text when the byte
                                // is 255, in channel order separated by spaces.
                                if (deviceDetail.isThreeWayLight) {
                                    val firstPercent = ByteUtils.toPercentString(deviceDetail.sceneState[1])
                                    val secondPercent = ByteUtils.toPercentString(deviceDetail.sceneState[2])
                                    val thirdPercent = ByteUtils.toPercentString(deviceDetail.sceneState[3])
                                    val firstText =
                                        if (deviceDetail.sceneState[1] and 255.toByte() == 255.toByte()) getString(R.string.off) else firstPercent
                                    val secondText =
                                        if (deviceDetail.sceneState[2] and 255.toByte() == 255.toByte()) getString(R.string.off) else secondPercent
                                    val thirdText =
                                        if (deviceDetail.sceneState[3] and 255.toByte() == 255.toByte()) getString(R.string.off) else thirdPercent
                                    deviceHolder.subtitleView.text = firstText + " " + secondText + " " + thirdText
                                } else if (deviceDetail.isTwoWayLight) {
                                    val firstPercent = ByteUtils.toPercentString(deviceDetail.sceneState[1])
                                    val secondPercent = ByteUtils.toPercentString(deviceDetail.sceneState[2])
                                    val firstText =
                                        if (deviceDetail.sceneState[1] and 255.toByte() == 255.toByte()) getString(R.string.off) else firstPercent
                                    val secondText =
                                        if (deviceDetail.sceneState[2] and 255.toByte() == 255.toByte()) getString(R.string.off) else secondPercent
                                    deviceHolder.subtitleView.text = firstText + " " + secondText
                                } else {
                                    deviceHolder.subtitleView.text =
                                        getString(R.string.brightness) + " " + ByteUtils.toPercentString(deviceDetail.sceneState[1])
                                }
                            }

                            2, 20002, 30002 -> {
                                deviceHolder.toggleHint(deviceHolder.switchView.isCheck())
                                // Target level and colour temperature on the brightness panel.
                                deviceHolder.itemView.setOnClickListener(
                                    BrightnessClickListener(this@DeviceAdapter, deviceDetail, temperatureRange, deviceHolder))
                                val sceneState = deviceDetail.sceneState
                                // Colour temperature is read from bytes 2 and 3 within the
                                // gateway's range.
                                val colorTemperature = ByteUtils.bytesToColorTempWithMode(
                                    byteArrayOf(sceneState[2], sceneState[3]),
                                    temperatureRange
                                )
                                deviceHolder.subtitleView.text =
                                    getString(R.string.brightness) + " " + ByteUtils.toPercentString(deviceDetail.sceneState[1]) +
                                        "  " + getString(R.string.colorTemperature) + " " + colorTemperature
                            }

                            10 -> {
                                var colorText = ""
                                deviceHolder.toggleHint(deviceHolder.switchView.isCheck())
                                // Target level, colour temperature or colour on the full panel.
                                deviceHolder.itemView.setOnClickListener(
                                    ColorClickListener(this@DeviceAdapter, deviceDetail, temperatureRange, deviceHolder))
                                val sceneState = deviceDetail.sceneState
                                // Bytes 4 and 5 both at 0 mean a colour temperature from bytes 2
                                // and 3. Bytes 2 to 5 all non-zero mean a colour point converted
                                // to RGB, passing byte 3 before 2 and byte 5 before 4. Any other
                                // mix shows brightness only.
                                if (sceneState[4].toInt() == 0 && sceneState[5].toInt() == 0) {
                                    val colorTemperature = ByteUtils.bytesToColorTempWithMode(
                                        byteArrayOf(sceneState[2], sceneState[3]),
                                        temperatureRange
                                    )
                                    colorText = getString(R.string.colorTemperature) + " " + colorTemperature
                                } else if (sceneState[2].toInt() != 0 && sceneState[3].toInt() != 0 &&
                                    sceneState[4].toInt() != 0 && sceneState[5].toInt() != 0
                                ) {
                                    val rgb = ByteUtils.xyToRgb(
                                        ByteUtils.bytesToShort(byteArrayOf(sceneState[3], sceneState[2])),
                                        ByteUtils.bytesToShort(byteArrayOf(sceneState[5], sceneState[4]))
                                    )
                                    colorText = "R:" + rgb[0] + "G:" + rgb[1] + "B:" + rgb[2]
                                }
                                deviceHolder.subtitleView.text =
                                    getString(R.string.brightness) + " " + ByteUtils.toPercentString(deviceDetail.sceneState[1]) +
                                        " " + colorText
                            }

                            // One-gang switches show no subtitle and have no row click. Two- and
                            // three-gang rows list open or closed for each gang.
                            14 -> {
                                if (deviceDetail.isOneSWitch) {
                                    deviceHolder.subtitleView.visibility = View.GONE
                                    deviceHolder.itemView.setOnClickListener(null)
                                } else {
                                    deviceHolder.toggleHint(deviceHolder.switchView.isCheck())
                                    deviceHolder.itemView.setOnClickListener {
                                        sceneActivity.refreshAdapterAt(adapter, deviceHolder.adapterPosition)
                                    }
                                    val builder = StringBuilder()
                                    builder.append(getString(if (deviceDetail.sceneState[2].toInt() != 0) R.string.open else R.string.closed))
                                    builder.append("  ")
                                    builder.append(getString(if (deviceDetail.sceneState[3].toInt() != 0) R.string.open else R.string.closed))
                                    builder.append("  ")
                                    if (deviceDetail.isThreeSWitch) {
                                        builder.append(getString(if (deviceDetail.sceneState[4].toInt() != 0) R.string.open else R.string.closed))
                                        builder.append("  ")
                                    }
                                    deviceHolder.subtitleView.text = builder
                                }
                            }

                            // Type 16 shows no subtitle and clears the row click.
                            16 -> {
                                deviceHolder.subtitleView.visibility = View.GONE
                                deviceHolder.itemView.setOnClickListener(null)
                            }

                            // Type 17 lists its command: 1 as up, 2 as down and 3 as stop. Any
                            // other value leaves the subtitle empty.
                            17 -> {
                                deviceHolder.toggleHint(true)
                                deviceHolder.itemView.setOnClickListener {
                                    sceneActivity.refreshAdapterAt(adapter, deviceHolder.adapterPosition)
                                }
                                val builder = StringBuilder().append("")
                                val sceneState = deviceDetail.sceneState
                                if (sceneState[1].toInt() == 1) {
                                    builder.append(getString(R.string.up))
                                } else if (sceneState[1].toInt() == 2) {
                                    builder.append(getString(R.string.down))
                                } else if (sceneState[1].toInt() == 3) {
                                    builder.append(getString(R.string.stop))
                                }
                                deviceHolder.subtitleView.text = builder
                            }
                        }
                        if (deviceDetail.isGroup) {
                            deviceHolder.iconView.setImageResource(deviceDetail.ImageId)
                        } else {
                            deviceHolder.iconView.setImageResource(deviceDetail.ImageId)
                        }
                    }
                }
            }
        }
    }

    /**
     * Second tab: lists every timer, and a tap adds or removes one in the activity's timerMap by
     * timer database index.
     */
    class TimerFragment : BaseFragment() {
        /**
         * The adapter reads this field on every call, so pointing it at the activity's list after
         * attaching the adapter takes effect when the list is measured.
         */
        private var timerList: MutableList<SceneDeviceDetail> = Collections.synchronizedList(ArrayList<SceneDeviceDetail>())
        private lateinit var adapter: TimerAdapter
        private var itemViewType = 0
        private var hideSwitch = false
        private val sceneActivity: SceneDefaultActivity
            get() = activity as SceneDefaultActivity

        private fun loadTimerList() {
            timerList = sceneActivity.timerList
        }

        private fun setupRecyclerView() {
            requireView().findViewById<RecyclerView>(R.id.fragmentRecyclerView)
                .layoutManager = LinearLayoutManager(activity)
            adapter = TimerAdapter()
            requireView().findViewById<RecyclerView>(R.id.fragmentRecyclerView).adapter =
                adapter
            requireView().findViewById<RecyclerView>(R.id.fragmentRecyclerView)
                .setItemAnimator(DefaultItemAnimator())
        }

        /**
         * setupRecyclerView runs before loadTimerList. Since the adapter reads timerList on every
         * call, this order does not change what is shown.
         */
        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            setupRecyclerView()
            loadTimerList()
        }

        override val layoutId: Int
            get() = R.layout.module_scene_fragment

        inner class TimerAdapter : RecyclerView.Adapter<TimerHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimerHolder {
                return TimerHolder(
                    activity.getLayoutInflater()
                        .inflate(R.layout.module_scene_item_default_timer, parent, false)
                )
            }

            override fun getItemViewType(position: Int): Int {
                return itemViewType
            }

            override fun getItemCount(): Int {
                return timerList.size
            }

            override fun onBindViewHolder(timerHolder: TimerHolder, i: Int) {
                val item = timerList.get(i)
                timerHolder.contentLayout.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // Adding a timer copies its timeNum into sceneState byte 2; removing it
                        // leaves the bytes as they are.
                        if (sceneActivity.timerMap.containsKey(item.deviceDatabaseIndex)) {
                            sceneActivity.timerMap.remove(item.deviceDatabaseIndex)
                        } else {
                            item.sceneState[2] = item.timeNum
                            sceneActivity.timerMap[item.deviceDatabaseIndex] = item
                        }
                        sceneActivity.refreshAdapterAt(adapter, timerHolder.adapterPosition)
                    }
                })
                if (hideSwitch) {
                    timerHolder.mSwitch.visibility = View.GONE
                } else {
                    timerHolder.mSwitch.visibility = View.VISIBLE
                }
                timerHolder.selectedCheckbox.isChecked =
                    sceneActivity.timerMap.containsKey(item.deviceDatabaseIndex)
                timerHolder.name.text = ByteUtils.trimNul(String(item.timeName, Charsets.UTF_8))
                timerHolder.startTime.text = ByteUtils.formatTimeFromBytes(item.startHour, item.startMinute)
                timerHolder.endTime.text = ByteUtils.formatTimeFromBytes(item.endHour, item.endMinute)
                // The switch state is byte 1 of sceneState.
                val isChecked = item.sceneState[1].toInt() != 0
                // The listener is cleared before setCheck so that binding does not fire the
                // previous row's listener. A new SwitchStateListener is then attached with this
                // row's state.
                timerHolder.mSwitch.setOnCheckChangeListener(null)
                timerHolder.mSwitch.setCheck(isChecked)
                timerHolder.mSwitch.setOnCheckChangeListener(SwitchStateListener(isChecked, item))
                // repeatType 0 means once, 2 a cycle of repeatCycle and 1 a weekly mask. Any other
                // value leaves the mode views as the recycled holder had them.
                if (item.repeatType.toInt() == 0x00) {
                    timerHolder.showOnceMode()
                    timerHolder.repeatParams.text = getString(R.string.text_scene_timing_item_once)
                } else if (item.repeatType.toInt() == 0x02) {
                    timerHolder.showCycleMode()
                    val format = getString(
                        R.string.text_scene_timing_item_repeat_cycle,
                        ByteUtils.bytesToShort(byteArrayOf(0, item.repeatCycle))
                    )
                    timerHolder.repeatParams.text = String.format(format)
                } else if (item.repeatType.toInt() == 0x01) {
                    timerHolder.showWeekMode()
                    timerHolder.fridayView.setState(DualStateTextView.States.on)
                    // Bit j of repeatCycle, as ByteUtils.testBit reads it, sets dualState[j],
                    // starting from Sunday: bit 1 is Monday and bit 6 is Saturday.
                    val checkedWeek = booleanArrayOf(
                        ByteUtils.testBit(item.repeatCycle, 0), ByteUtils.testBit(item.repeatCycle, 1), ByteUtils.testBit(
                            item.repeatCycle, 2
                        ),
                        ByteUtils.testBit(item.repeatCycle, 3), ByteUtils.testBit(item.repeatCycle, 4), ByteUtils.testBit(
                            item.repeatCycle, 5
                        ),
                        ByteUtils.testBit(item.repeatCycle, 6)
                    )
                    val dualState = arrayOf<DualStateTextView>(
                        timerHolder.sundayView,
                        timerHolder.mondayView,
                        timerHolder.tuesdayView,
                        timerHolder.wednesdayView,
                        timerHolder.thursdayView,
                        timerHolder.fridayView,
                        timerHolder.saturdayView
                    )
                    for (j in checkedWeek.indices) {
                        if (checkedWeek[j]) {
                            dualState[j].setState(DualStateTextView.States.on)
                        } else {
                            dualState[j].setState(DualStateTextView.States.off)
                        }
                    }
                }
            }
        }
    }

    /**
     * Third tab: lists groupedDeviceList. Its switch writes byte 4 of sceneState, the byte
     * canSelectDevice checks, and its click area toggles the entry in the activity's chosen map.
     */
    class SensorFragment : BaseFragment() {
        private var sensorList: MutableList<SceneDeviceDetail> = Collections.synchronizedList(ArrayList<SceneDeviceDetail>())
        private lateinit var adapter: SensorAdapter
        /**
         * onBackPressed reads this on the third tab: true closes the activity, false calls reset
         * instead.
         */
        var canGoBack = true
            private set
        private val sceneActivity: SceneDefaultActivity
            get() = activity as SceneDefaultActivity

        private fun loadSensorList() {
            // Reads the sorted list loadDevices left behind, since onCreate finishes before this
            // view is created.
            sensorList = sceneActivity.groupedDeviceList
        }

        private fun setupRecyclerView() {
            requireView().findViewById<RecyclerView>(R.id.fragmentRecyclerView)
                .layoutManager = LinearLayoutManager(activity)
            adapter = SensorAdapter()
            requireView().findViewById<RecyclerView>(R.id.fragmentRecyclerView).adapter =
                adapter
            requireView().findViewById<RecyclerView>(R.id.fragmentRecyclerView)
                .setItemAnimator(DefaultItemAnimator())
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            loadSensorList()
            setupRecyclerView()
        }

        override val layoutId: Int
            get() = R.layout.module_scene_fragment

        fun reset() {
        }

        inner class SensorAdapter : RecyclerView.Adapter<DeviceHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceHolder {
                return DeviceHolder(activity, parent)
            }

            override fun getItemCount(): Int {
                return sensorList.size
            }

            override fun onBindViewHolder(deviceHolder: DeviceHolder, i: Int) {
                val deviceDetail = sensorList.get(i)
                // The switch calls its listener on every setCheck: the last bind's listener goes first.
                deviceHolder.switchView.setOnCheckChangeListener(null)
                deviceHolder.checkBox.isEnabled = false
                deviceHolder.titleView.text = deviceDetail.name
                deviceHolder.switchView.visibility = View.VISIBLE
                // The switch shows byte 4.
                deviceHolder.switchView.setCheck(deviceDetail.sceneState[4].toInt() != 0)
                deviceHolder.bindState(deviceHolder.switchView.isCheck())
                deviceHolder.switchView.setClickable(!deviceDetail.gatewayisRemote)
                deviceHolder.toggleHint(false)
                deviceHolder.clickLayout.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        if (deviceDetail.gatewayisRemote) {
                            setTitleRes(R.string.text_local_not_support_this_feature)
                            return
                        }
                        val sceneDevices = sceneActivity.selectedDevices
                        if (sceneDevices.containsKey(deviceDetail.sceneDeviceId)) {
                            sceneActivity.selectedDevices
                                .remove(deviceDetail.sceneDeviceId)
                        } else {
                            if (sceneActivity.canSelectDevice(
                                    deviceDetail,
                                    sceneActivity.selectedDevices
                                )
                            ) {
                                sceneActivity.selectedDevices[deviceDetail.sceneDeviceId] =
                                    deviceDetail
                            } else {
                                val tips: String =
                                    getString(R.string.selectSensorNotice)
                                showToast(tips)
                                return
                            }
                        }
                        sceneActivity.refreshAdapterAt(adapter, deviceHolder.adapterPosition)
                    }
                })
                deviceHolder.switchView.setOnCheckChangeListener(object :
                    FixIOSSwitch.OnCheckChangeListener {
                    override fun onCheckChanged(isChecked: Boolean, smooth: Boolean) {
                        if (deviceDetail.gatewayisRemote) {
                            setTitleRes(R.string.text_local_not_support_this_feature)
                            return
                        }
                        // Turning on checks canSelectDevice again against the current picks. If
                        // refused, byte 4 goes back to 0 and the posted redraw turns the switch
                        // back off.
                        if (isChecked) {
                            if (sceneActivity.canSelectDevice(
                                    deviceDetail,
                                    sceneActivity.selectedDevices
                                )
                            ) {
                                deviceDetail.sceneState[4] = 1
                            } else {
                                val tips: String =
                                    getString(R.string.selectSensorNotice)
                                showToast(tips)
                                deviceDetail.sceneState[4] = 0
                            }
                        } else {
                            deviceDetail.sceneState[4] = 0
                        }
                        sceneActivity.refreshAdapterAt(adapter, deviceHolder.adapterPosition)
                    }
                })
                val sceneDevices = sceneActivity.selectedDevices
                deviceHolder.checkBox
                    .setChecked(sceneDevices.containsKey(deviceDetail.sceneDeviceId))
                if (deviceDetail.isGroup) {
                    deviceHolder.iconView.setImageResource(deviceDetail.ImageId)
                } else {
                    deviceHolder.iconView.setImageResource(deviceDetail.ImageId)
                }
            }
        }
    }

    /**
     * Declared inner so it can read fragmentArray and pagerTitle, both of which must be set before
     * the pager first asks for a count.
     */
    inner class SectionsPagerAdapter(fm: FragmentManager) :
        FragmentPagerAdapter(fm) {
        override fun getCount(): Int {
            // Returns 3, one page per fragment, matching the three titles by index.
            return fragmentArray.size
        }

        public override fun getItem(position: Int): Fragment {
            return fragmentArray.get(position)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return pagerTitle.get(position)
        }
    }
}
