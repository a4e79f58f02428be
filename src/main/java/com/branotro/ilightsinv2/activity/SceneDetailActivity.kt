/*
 * Builds the detail screen of one scene from the database. Every stored scene that shares the
 * selected scene's name is read, and its entries are split into timers and device states. The
 * device states are matched against the manager's device list by a type-and-index key. Matched
 * devices either go straight into the scene-device section or are grouped under the areas that
 * contain them, and any left over are listed without an area. onCreate must run
 * readSceneIdFromIntent, then initToolbar to fill the lists, then setupSceneRecyclerView, whose
 * refresh shows them.
 */
package com.branotro.ilightsinv2.activity

import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.adapter2.Checkable
import com.branotro.ilightsinv2.adapter2.SectionedAreaList
import com.branotro.ilightsinv2.adapter2.SelectableItem
import com.branotro.ilightsinv2.base.BaseToolbarActivity
import com.branotro.ilightsinv2.device.AreaInfo
import com.branotro.ilightsinv2.device.Device
import com.branotro.ilightsinv2.device.Scene
import com.branotro.ilightsinv2.device.Timer2
import com.branotro.ilightsinv2.util.DeviceSorter
import java.util.Collections

class SceneDetailActivity : BaseToolbarActivity() {
    override fun getLayoutResId() = R.layout.activity_scene_detail

    /**
     * This stays -1 when the intent has no id; initToolbar still looks it up and fills nothing if
     * no scene is found.
     */
    private var sceneId: Int = -1
    /**
     * Database indices of matched devices not yet placed under any area; whatever remains after
     * the area pass becomes the no-area list.
     */
    private val mDbIndicesToScan = HashSet<Int>()
    /**
     * Matched devices outside the directly listed types, keyed by database index; the area pass
     * looks them up here.
     */
    private val mDevices = HashMap<Int, Device>()
    private val mTimer2Items = ArrayList<Checkable>()
    private val mSceneItems = ArrayList<Checkable>()
    private val mSceneTimer2Items = ArrayList<Timer2>()
    private var mSceneDeviceItems = ArrayList<Device>()
    private var mNoAreaItems = ArrayList<Device>()
    /**
     * Rows of the first section: the area rows, followed by the sorted devices that have no area.
     */
    private val mItems = ArrayList<Checkable>()
    /**
     * Scene state bytes keyed by makeDeviceKey; when several scenes with the same name store the
     * same key, the last one read wins.
     */
    private val mDeviceStates = HashMap<Long, ByteArray>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        readSceneIdFromIntent()
        setSceneTitle()
        initToolbar()
        setupSceneRecyclerView()
    }

    /**
     * Called last in onCreate so that the three lists are already filled when refresh runs.
     */
    private fun setupSceneRecyclerView() {
        val sceneRecyclerView = findViewById<RecyclerView>(R.id.sceneDetailRecyclerView)
        val listManager = SectionedAreaList(this, sceneRecyclerView, true)
        listManager.addSection(SelectableItem(getString(R.string.set_scene_hint), ""), mItems)
        listManager.addSection(SelectableItem(getString(R.string.set_timer_hint), ""), mTimer2Items)
        listManager.addSection(SelectableItem(getString(R.string.scene_devices), ""), mSceneItems)
        listManager.refresh()
    }

    private fun setSceneTitle() {
        setTitle(getString(R.string.scene_tab))
    }


    private fun readSceneIdFromIntent() {
        sceneId = intent.getIntExtra("SceneDatabaseID", -1)
        if (sceneId == -1) return
    }

    private fun initToolbar() {
        val sc = database.getScene(sceneId)
        if (sc != null) {
            val name = sc.name
            // Scenes are gathered by name rather than by id, so the entries of every scene with
            // this name are merged into one view.
            val list = manager2.getScenesByName(name) as ArrayList<Scene>
            list.forEach { sc2 ->
                val sds = database.getSceneDeviceList(sc2)
                sds.forEach { sd ->
                    if (sd.sceneFlag == 2) {
                        // For timer entries, byte 2 of the state is the schedule index on that
                        // scene's gateway; the timer keeps the whole state array.
                        val newTImer2 = database.getScheduleByIndex(sd.sceneState[2].toInt(), sc2.gatewayID)
                        if (newTImer2 != null) {
                            newTImer2.sceneState = sd.sceneState
                            mSceneTimer2Items.add(newTImer2)
                        } else
                            logDebug("【数据库】情景id${sc.num.toInt()}  情境下的定时配对信息为空")
                    } else {
                        val scanDev = database.getDeviceByIndex(sd.deviceDatabaseIndex)
                        if (scanDev != null) {
                            val sceneState = sd.sceneState
                            // The stored type is rewritten from the first state byte so that the
                            // key matches the one showDatePickerDialog builds from the device
                            // list.
                            val type = resolveSceneDeviceType(scanDev, sceneState)
                            val key = makeDeviceKey(type, scanDev.databaseIndex)
                            mDeviceStates[key] = sd.sceneState
                        } else
                            logDebug("【数据库】情景id${sc.num.toInt()}  情境下的设备配对信息为空")
                    }
                }
            }

            // This call also fills mDevices and mDbIndicesToScan, which the area pass below
            // depends on.
            mSceneDeviceItems = buildSceneDevices(mDeviceStates)

            mSceneItems.addAll(mSceneDeviceItems)
            val areaList = manager2.getAreas()
            areaList.forEach { area ->
                val areas = manager2.getAreasByName(area.areaName) as ArrayList<AreaInfo>
                val deviceList = ArrayList<Device>()
                areas.forEach { a2 ->
                    val adrs = database.getAreaDevices(a2)
                    adrs.forEach { adr2 ->
                        if (mDevices.containsKey(adr2.deviceDatabaseIndex)) {
                            val device = mDevices[adr2.deviceDatabaseIndex]
                            device?.let {
                                deviceList.add(it)
                                mDbIndicesToScan.remove(adr2.deviceDatabaseIndex)
                            }
                        }
                    }
                }
                // Areas with no scene devices are left out. The devices of every gateway's area of
                // this name are listed under the one area row.
                if (!deviceList.isEmpty()) {
                    val sorter = DeviceSorter.forDevices(deviceList)
                    sorter.sortDevices()
                    val newDevices = sorter.devices
                    area.areaDeviceList = newDevices
                    mItems.add(area)
                }
            }

            // Only devices that no area claimed are left in this set.
            mDbIndicesToScan.forEach {
                if (mDevices.containsKey(it)) {
                    mDevices[it]?.let { device -> mNoAreaItems.add(device) }
                }
            }

            val sorter = DeviceSorter.forDevices(mNoAreaItems)
            sorter.sortDevices()
            mNoAreaItems = sorter.devices
            mItems.addAll(mNoAreaItems)


            Collections.sort(mSceneTimer2Items, DeviceSorter.NameComparator(3))
            mTimer2Items.addAll(mSceneTimer2Items)
        }
    }

    private fun buildSceneDevices(deviceStates: HashMap<Long, ByteArray>): ArrayList<Device> {
        val result = ArrayList<Device>()
        val sceneDeviceSorter = DeviceSorter.forDevices(
                manager2.getDevicesAndGroups(true, true, 0, false, 0, 0))
        sceneDeviceSorter.expandDesignated(this, 5, 4,
                13, 12)
        sceneDeviceSorter.sortByDeviceGroup(false,
                7, 6, 9, 8,
                11, 15, 18, 19)
        sceneDeviceSorter.sortDevices()
        val scanDevices = sceneDeviceSorter.devices
        scanDevices.forEach { device ->
            val key = showDatePickerDialog(device)
            if (deviceStates.containsKey(key)) {
                device.sceneState = deviceStates[key]!!
                // Devices of other types are listed under their areas instead
                when (device.deviceType) {
                    3, 4, 5, 12, 13, 20001, 30001, 40001, 50001 -> result.add(device)
                    else -> {
                        mDbIndicesToScan.add(device.databaseIndex)
                        mDevices[device.databaseIndex] = device
                    }
                }
            }
        }

        return result
    }

    /**
     * Maps a listed device to the key its scene state has when its first byte is 42: types 4, 5,
     * 12 and 13 move to 40001, 50001, 20001 and 30001, and any other type keys on itself.
     */
    private fun showDatePickerDialog(device: Device): Long {
        return when (device.deviceType) {
            4 -> makeDeviceKey(40001, device.databaseIndex)
            5 -> makeDeviceKey(50001, device.databaseIndex)
            12 -> makeDeviceKey(20001, device.databaseIndex)
            13 -> makeDeviceKey(30001, device.databaseIndex)
            else -> makeDeviceKey(device.deviceType, device.databaseIndex)
        }
    }

    /**
     * For types 5, 12, 13 and 4, a first state byte of 42 gives 50001, 20001, 30001 or 40001, and
     * any other byte gives 1, 20002, 2 or 40002; every other type passes through unchanged.
     */
    private fun resolveSceneDeviceType(device: Device, sceneState: ByteArray): Int {
        val type: Int
        when (device.deviceType) {
            5 -> type = if (sceneState[0] == 42.toByte()) {
                50001
            } else {
                1
            }
            12 -> type = if (sceneState[0] == 42.toByte()) {
                20001
            } else {
                20002
            }
            13 -> type = if (sceneState[0] == 42.toByte()) {
                30001
            } else {
                2
            }
            4 -> type = if (sceneState[0] == 42.toByte()) {
                40001
            } else {
                40002
            }
            else -> type = device.deviceType
        }

        return type
    }

    // Type in the upper 32 bits, database index in the lower bits
    private fun makeDeviceKey(type: Int, databaseIndex: Int): Long {
        // Example: type 20001 (0x4E21) and index 7 give 0x00004E2100000007. A negative index is
        // sign-extended by toLong and would set the upper bits too.
        var result: Long = 0L
        result = result or databaseIndex.toLong()
        result = result or (type.toLong() shl 32)
        return result
    }

}
