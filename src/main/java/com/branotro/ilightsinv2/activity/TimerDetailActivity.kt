/*
 * Shows the devices a timer sets at its start and at its end, each under a section header showing
 * the formatted time. onCreate must run readTimerFromIntent first, because initToolbar reads the
 * lateinit currentTimer. initToolbar in turn must run before setupTimeList, which only displays
 * the times and item lists that initToolbar fills. initToolbar collects the start and finish
 * status arrays from the database records of every timer with the same name, keyed by
 * makeKey(getStatusCode, databaseIndex). buildSceneDevices then keeps the sorted devices whose
 * getDeviceKey has an entry, giving each its stored array as sceneState.
 */
package com.branotro.ilightsinv2.activity

import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.adapter2.Checkable
import com.branotro.ilightsinv2.adapter2.SectionedAreaList
import com.branotro.ilightsinv2.adapter2.SelectableItem
import com.branotro.ilightsinv2.base.BaseToolbarActivity
import com.branotro.ilightsinv2.device.Device
import com.branotro.ilightsinv2.device.Timer2
import com.branotro.ilightsinv2.util.DeviceSorter
import com.branotro.ilightsinv2.util.ByteUtils

class TimerDetailActivity : BaseToolbarActivity() {
    private lateinit var currentTimer: Timer2
    /**
     * Defaults only; initToolbar overwrites all four times and both strings from the timer.
     */
    private var startHour: Byte = 6
    private var startMin: Byte = 30
    private var endHour: Byte = 18
    private var endMin: Byte = 30

    private var startTime = "6:30"
    private var endTime = "18:30"

    private var startDevices = ArrayList<Device>()
    private var endDevices = ArrayList<Device>()

    private var startItems = ArrayList<Checkable>()
    private var endItems = ArrayList<Checkable>()

    /**
     * Keys come from makeKey, with the status code in the upper 32 bits and the device database
     * index in the lower.
     */
    private var startStatusMap = HashMap<Long, ByteArray>()
    private var endStatusMap = HashMap<Long, ByteArray>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        readTimerFromIntent()
        setupToolbar()
        initToolbar()
        setupTimeList()
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_time_detail
    }

    private fun readTimerFromIntent() {
        if (intent.hasExtra("Timer")) {
            currentTimer = intent.getSerializableExtra("Timer") as Timer2
        }
        else {
            logDebug("\u6ca1\u6709\u4f20\u9012Intent\u8fdb\u6765\uff0cfinish")
            finish()
        }
    }

    private fun initToolbar() {
        startHour = currentTimer.startHour
        startMin = currentTimer.startMinute
        endHour = currentTimer.endHour
        endMin = currentTimer.endMinute

        startTime = ByteUtils.formatTimeFromBytes(startHour, startMin)
        endTime = ByteUtils.formatTimeFromBytes(endHour, endMin)

        startDevices.clear()
        endDevices.clear()
        startItems.clear()
        endItems.clear()

        // Records from every timer with this name are merged. When two records give the
        // same key, the later one wins.
        val timers = manager2.getTimersByName(currentTimer.name)
        for (timer in timers) {
            val databaseRecords = database.getTimersByFilter(timer)
            for (record in databaseRecords) {
                val device = database.getDeviceByIndex(record.deviceDatabaseIndex)
                device?.let {//可能存在设备被删除了，而数据库的记录没有删除
                    // An all-zero array is skipped, and so is an empty one, so getStatusCode below
                    // only reads status[0] of a non-empty array.
                    if (!isAllZero(record.startStatus)) {
                        logDebug("start status ---> ${ByteUtils.bytesToSpacedHex(record.startStatus)}")
                        val code = getStatusCode(device, record.startStatus)
                        val key = makeKey(code, device.databaseIndex)
                        startStatusMap[key] = record.startStatus
                    }
                    if (!isAllZero(record.finishStatus)) {
                        val code = getStatusCode(device, record.finishStatus)
                        val key = makeKey(code, device.databaseIndex)
                        endStatusMap[key] = record.finishStatus
                    }
                } ?: run {
                    logDebug("\u3010\u6570\u636e\u5e93\u3011\u8bb0\u5f55\u51fa\u9519")
                }
            }
        }

        // Called once per map; a device can show in both sections when both maps hold its key.
        startDevices = buildSceneDevices(startStatusMap)
        endDevices = buildSceneDevices(endStatusMap)

        startItems.addAll(startDevices)
        endItems.addAll(endDevices)
    }

    /**
     * Sections appear in the order added: start with startTime first, end with endTime second.
     * refresh runs once both are in.
     */
    private fun setupTimeList() {
        val recyclerView = findViewById<RecyclerView>(R.id.timeDetailRecyclerView)
        val adapter = SectionedAreaList(this, recyclerView, false)
        adapter.addSection(SelectableItem(getString(R.string.text_sunrise), startTime), startItems)
        adapter.addSection(SelectableItem(getString(R.string.text_sunset), endTime), endItems)
        adapter.refresh()
    }

    /**
     * The device list is built, expanded and sorted with the listed settings. Only devices whose
     * getDeviceKey is in statusMap are kept, in that sorted order, each with the stored array set
     * as its sceneState.
     */
    private fun buildSceneDevices(statusMap: HashMap<Long, ByteArray>): ArrayList<Device> {
        val tempDevices = ArrayList<Device>()
        val devices = DeviceSorter.forDevices(
            manager2.getDevicesAndGroups(
                true,
                true,
                0,
                false,
                0,
                0
            )
        )
        devices.expandDesignated(
            this,
            5, 4, 13, 12
        )
        devices.sortByDeviceGroup(
            false,
            7, 6,
            9, 8,
            11, 15,
            18, 19
        )
        devices.sortDevices()
        val devs = devices.devices

        for (tempDevice in devs) {
            val key = getDeviceKey(tempDevice)
            if (statusMap.containsKey(key)) {
                logDebug("map sceneState - -> ${ByteUtils.bytesToSpacedHex(statusMap.getValue(key))}")
                tempDevice.sceneState = statusMap.getValue(key)
                logDebug("tempDevice sceneState - -> ${ByteUtils.bytesToSpacedHex(tempDevice.sceneState)}")
                tempDevices.add(tempDevice)
            }
        }

        return tempDevices
    }

    /**
     * 按设备类型和数据库索引生成 key
     */
    private fun getDeviceKey(device: Device): Long {
        // For a type-4 device with databaseIndex 7 the key is makeKey(40001, 7), which a type-4
        // record produces only when its status[0] is 42.
        return when (device.deviceType) {
            4 -> {
                makeKey(40001, device.databaseIndex)
            }
            5 -> {
                makeKey(50001,  device.databaseIndex)
            }
            12 -> {
                makeKey(20001, device.databaseIndex)
            }
            13 -> {
                makeKey(30001, device.databaseIndex)
            }
            else -> {
                makeKey(device.deviceType, device.databaseIndex)
            }
        }
    }

    /**
     * Types 4, 5, 12 and 13 branch on the first status byte, and every other type's code is just
     * its deviceType. For example, a type-12 record whose status starts with 42 gives 20001,
     * otherwise 20002. status must be non-empty.
     */
    private fun getStatusCode(device: Device, status: ByteArray): Int {
        return when (device.deviceType) {
            4 -> {
                if (status[0] == 42.toByte()) {
                    40001
                } else {
                    40002
                }
            }
            5 -> {
                if (status[0] == 42.toByte()) {
                    50001
                } else {
                    1
                }
            }
            12 -> {
                if (status[0] == 42.toByte()) {
                    20001
                } else {
                    20002
                }
            }
            13 -> {
                if (status[0] == 42.toByte()) {
                    30001
                } else {
                    2
                }
            }
            else -> {
                device.deviceType
            }
        }
    }

    /**
     * Code 40001 (0x9C41) with index 7 gives 0x00009C41_00000007. The index stays in the low 32
     * bits only while it is non-negative, since toLong sign-extends it.
     */
    private fun makeKey(code: Int , databaseIndex: Int):Long{
        return (code.toLong() shl 32) or databaseIndex.toLong()
    }

    /**
     * Also returns true for an empty array.
     */
    private fun isAllZero(bytes: ByteArray): Boolean {
        for (byte in bytes) {
            if (byte != 0.toByte()) return false
        }
        return true
    }

    private fun setupToolbar() {
        setTitle(R.string.text_timer_detail)
    }
}
