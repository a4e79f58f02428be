/*
 * Shows a device's stored state history as a timeline grouped by day and lets the user jump to a
 * chosen day. onCreate reads the Device and a state code from the intent. loadDeviceStates then
 * takes the packets cached in the application's deviceMap under the device's hex MAC address,
 * thins out repeated entries once and writes the result back. buildDateIndex sorts the rows and
 * inserts a header before each day. The inner adapter renders that same list, and scrollToDate
 * uses the header positions recorded in selectDateMap, so it needs initRecyclerView to have
 * created layoutManager.
 */
package com.branotro.ilightsinv2.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.base.BaseActivity
import com.branotro.ilightsinv2.device.Device
import com.branotro.ilightsinv2.dialog.PanelEventListener
import com.branotro.ilightsinv2.util.DeviceStatePacket
import com.branotro.ilightsinv2.util.ByteUtils
import com.branotro.ilightsinv2.viewholder.TimeLineDetailHolder
import com.branotro.ilightsinv2.viewholder.TimeLineHolder
import com.branotro.ilightsinv2.viewholder.TimeLineRowHolder
import androidx.appcompat.widget.Toolbar
import android.widget.TextView
import com.google.android.material.appbar.AppBarLayout
import java.util.Arrays

class DeviceStatusDetailsActivity : BaseActivity() {
    private lateinit var device: Device
    private lateinit var adapter: DeviceStatusAdapter
    private lateinit var layoutManager: LinearLayoutManager
    /**
     * Maps a 10-character day key, as carried by header rows, to that header's list position;
     * filled by buildDateIndex and read by scrollToDate.
     */
    private val selectDateMap: HashMap<String, Int> = HashMap()
    /**
     * State code from the device_state extra, -1 when the extra is absent. The value 12 turns on
     * the extra duplicate pass in buildDateIndex and the row text in onBindViewHolder.
     */
    private var deviceState = -1
    /**
     * Backing list for the adapter: state packets plus the inserted header rows, in display order.
     */
    private var deviceStateValueList : ArrayList<DeviceStatePacket> = ArrayList()
    private val deviceStateRecycleView by lazy { findViewById<RecyclerView>(R.id.deviceStateRecycleView) }
    private val device_status_detail_toolbar by lazy { findViewById<Toolbar>(R.id.device_status_detail_toolbar) }
    private val appBarLayout by lazy { findViewById<AppBarLayout>(R.id.appBarLayout) }
    private val toolbarTitle by lazy { findViewById<TextView>(R.id.toolbarTitle) }

    /**
     * Returns the state code read from the intent; the adapter compares it with 12 to decide
     * whether row text is filled.
     */
    fun initToast(): Int {
        return deviceState
    }

    fun loadDeviceStates() {
        if (device.isSWitch) {
            if (device.isTwoSWitch) {

            } else if (device.isThreeSWitch) {
            }
        }

        // Throws if the application map is null. Packets are looked up by the MAC address in hex,
        // and if there is no entry the list stays empty and nothing is indexed.
        val map = myApplication.deviceMap!!
        val values: java.util.ArrayList<DeviceStatePacket>? = map[ByteUtils.bytesToHex(device.macAddress)]
        if (values != null) {
            deviceStateValueList.clear()
            deviceStateValueList.addAll(values)
            if (deviceStateValueList.size > 0){
                // isConnected on the first packet marks a list that was already thinned on an
                // earlier visit, so the pass below is skipped.
                if (deviceStateValueList[0].isConnected){
                    buildDateIndex()
                    return
                } else {
                    deviceStateValueList[0].isConnected = true
                    // Walks from the end so removals never shift entries still to be compared. For
                    // neighbours with the same index: if both are stateOn with equal
                    // timestampBytes, the earlier one is dropped; if the shared index is not
                    // stateOn, the later one is dropped; stateOn pairs with different timestamps
                    // are both kept. E.g. indexes [off, off, on] become [off, on].
                    var i = deviceStateValueList.size - 1
                    while (i >= 0) {
                        if (i > 0) {
                            if (deviceStateValueList[i].index == deviceStateValueList[i - 1].index){
                                if (deviceStateValueList[i].index == DeviceStatePacket.stateOn){
                                    if (Arrays.equals(deviceStateValueList[i].timestampBytes, deviceStateValueList[i - 1].timestampBytes)){
                                        deviceStateValueList.removeAt(i - 1)
                                    }
                                }   else {
                                    deviceStateValueList.removeAt(i)
                                }
                            }
                        }
                        i--
                    }
                    // The thinned list is stored back under the same key, so later openings meet
                    // the flagged first packet and skip the pass.
                    val cacheList = ArrayList<DeviceStatePacket>()
                    cacheList.addAll(deviceStateValueList)
                    val map1 = myApplication.deviceMap!! as MutableMap<String, ArrayList<DeviceStatePacket>>
                    map1[ByteUtils.bytesToHex(device.macAddress)] = cacheList
                    buildDateIndex()
                }
            }
        }
    }

    private fun buildDateIndex() {
            // For state 12, every run of neighbouring packets with the same index is cut to its
            // first entry, whatever the timestamps.
            if (deviceState == 12) {
                var i = deviceStateValueList.size - 1
                while (i >= 0) {
                    if (i > 0) {
                        if (deviceStateValueList[i].index == deviceStateValueList[i - 1].index){
                            deviceStateValueList.removeAt(i)
                        }
                    }
                    i--
                }
            }
        if (deviceStateValueList.size <= 0) return
        // Rows are ordered by deviceId. Its first ten characters act as the day key, and
        // characters 11 to 16 are shown as the row's time.
        deviceStateValueList.sortBy { it.deviceId }
        // A header row holds only the day prefix and stateUnknown; one always goes at position 0
        // for the first day.
        val item = DeviceStatePacket()
        item.deviceId = deviceStateValueList[0].deviceId.substring(0, 10)
        item.index = DeviceStatePacket.stateUnknown
        deviceStateValueList.add(0, item)

        // Inserts a header wherever the day prefix changes between neighbours. After an insert, i
        // moves onto the new header, whose prefix matches the row after it, so each change adds
        // one header; e.g. prefixes [A, A, B] become [hdr A, A, A, hdr B, B].
        var i = 0
        while (i < deviceStateValueList.size) {
            val last = deviceStateValueList[i].deviceId.substring(0, 10)
            if (i < deviceStateValueList.size - 1) {
                val first = deviceStateValueList[i + 1].deviceId.substring(0, 10)
                if (!last.equals(first, ignoreCase = true)) {
                    val tmp = DeviceStatePacket()
                    tmp.deviceId = first
                    tmp.index = DeviceStatePacket.stateUnknown
                    deviceStateValueList.add(i + 1, tmp)
                }
            }
            i++
        }

        // header rows carry only the first 10 characters
        val headerPosition = (0 until deviceStateValueList.size).filter { deviceStateValueList[it].deviceId.length < 11 }

        // Records each header's position under its day key for scrollToDate.
        for (postion in headerPosition){
            selectDateMap[deviceStateValueList[postion].deviceId] = postion
        }
    }

    /**
     * date must match a header's 10-character day key exactly; an unknown day shows a short toast
     * instead of scrolling.
     */
    fun scrollToDate(date : String){
        if (selectDateMap.containsKey(date)){
            val position : Int = selectDateMap[date]!!
            val firstVisible = layoutManager.findFirstVisibleItemPosition()
            val lastVisisble = layoutManager.findLastVisibleItemPosition()
            // A header outside the visible range is brought on screen with scrollToPosition. A
            // visible one is slid to the top by its view's top offset; child indexes count from
            // the first visible item.
            if (position < firstVisible){
                deviceStateRecycleView.scrollToPosition(position)
            } else if (position > lastVisisble){
                deviceStateRecycleView.scrollToPosition(position)
            } else if (position >=0 && position - firstVisible < deviceStateRecycleView.childCount){
                val view = deviceStateRecycleView.getChildAt(position - firstVisible)
                val top = view.top
                deviceStateRecycleView.smoothScrollBy(0, top)
            }
        } else {
            val msg = getString(R.string.noDataForThisDay)
            this.updateToastShort(msg)
        }

        // The app bar is collapsed on every call, whether or not the day was found.
        appBarLayout.setExpanded(false)

    }

    private fun readIntentExtras() {
        // Later steps read device, so the Device extra is required; when it is missing, finish is
        // called.
        if (intent.hasExtra("Device")) {
            device = intent.getSerializableExtra("Device") as Device
            deviceState = intent.getIntExtra("device_state", -1)
        } else {
            finish()
        }
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_device_status_details
    }

    private fun initRecyclerView() {
        // Because this runs after loadDeviceStates, the first layout already sees the prepared
        // list.
        layoutManager = LinearLayoutManager(this)
        adapter = DeviceStatusAdapter()
        deviceStateRecycleView.layoutManager = layoutManager
        deviceStateRecycleView.adapter = adapter
    }

    private fun initToolbar() {
        // Throws when the layout does not contain the toolbar view.
        if (device_status_detail_toolbar == null) throw Exception("布局文件中没有包含 app_bar.xml !请检查你的布局文件!")
        setSupportActionBar(device_status_detail_toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            device_status_detail_toolbar.setNavigationIcon(R.drawable.ic_back_white)
            // The built-in title is blanked, and the device name, converted from bytes, is shown
            // in the toolbarTitle view.
            actionBar.setTitle("")
            toolbarTitle.text = ByteUtils.bytesToString(device.deviceName)

        } else {
            logMessage("anctionbar为空")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Order matters: device must be read before the toolbar and state loading use it, and the
        // list must be built before the recycler view binds.
        super.onCreate(savedInstanceState)
        readIntentExtras()
        initToolbar()
        loadDeviceStates()
        initRecyclerView()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_calendar, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_for_calendar -> {
                // The dialog listener hands back the chosen day string, which is used directly as
                // a selectDateMap key.
                showDatePickerDialog(object : PanelEventListener(){
                    override fun onMessage(date: String) {
                        super.onMessage(date)
                        scrollToDate(date)
                    }
                })
            }
            android.R.id.home -> finish()
        }
        // super is still called for both handled items, and its result is returned rather than
        // true.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Reads deviceStateValueList directly, so the item count and view types follow the list as
     * built by buildDateIndex.
     */
    inner class DeviceStatusAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Header rows, middle rows of a day, and the last row of a day; the last two share the row
         * layout but use different holders.
         */
        private val dateViewType = 0
        private val stateViewType = 1
        private val endViewType = 2

        override fun getItemCount(): Int {
            return deviceStateValueList.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == dateViewType) {
                return TimeLineHolder(layoutInflater.inflate(R.layout.item_time_line_date, parent, false))

            } else if (viewType == endViewType) {
                return TimeLineDetailHolder(layoutInflater.inflate(R.layout.item_time_line_row, parent, false))
            }

            return TimeLineRowHolder(layoutInflater.inflate(R.layout.item_time_line_row, parent, false))
        }

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(genericHolder: RecyclerView.ViewHolder, listPosition: Int) {
            // Header rows show their day prefix and draw no line above them, which starts the
            // timeline.
            if (genericHolder is TimeLineHolder){
                genericHolder.nameView.text = deviceStateValueList[listPosition].deviceId.substring(0, 10)
                genericHolder.timeLine.setStartLine(null)
            } else if (genericHolder is TimeLineRowHolder) {
                // Row text is only filled for state 12, with the time taken from characters 11 to
                // 16 of deviceId and the title from the packet's index.
                if (initToast() == 12) {
                    genericHolder.layout.visibility = View.GONE
                    genericHolder.titleView.visibility = View.VISIBLE
                    genericHolder.timeView.text = deviceStateValueList[listPosition].deviceId.substring(11, 16)
                    genericHolder.titleView.text = when(deviceStateValueList[listPosition].index){
                        DeviceStatePacket.stateOn -> getString(R.string.devicestatenomal)
                        DeviceStatePacket.stateDimmed -> getString(R.string.devicestateoffline)
                        DeviceStatePacket.stateOff -> getString(R.string.devicestateerror)
                        else -> getString(R.string.unknown)
                    }
                }
            } else if (genericHolder is TimeLineDetailHolder){
                // Last row of a day: it gets the same text as a middle row, and its end line is
                // always cleared so the day's line stops here.
                if (initToast() == 12) {
                    genericHolder.layout.visibility = View.GONE
                    genericHolder.titleView.visibility = View.VISIBLE
                    genericHolder.dateView.text = deviceStateValueList[listPosition].deviceId.substring(11, 16)
                    genericHolder.titleView.text = when(deviceStateValueList[listPosition].index){
                        DeviceStatePacket.stateOn -> getString(R.string.devicestatenomal)
                        DeviceStatePacket.stateDimmed -> getString(R.string.devicestateoffline)
                        DeviceStatePacket.stateOff -> getString(R.string.devicestateerror)
                        else -> getString(R.string.unknown)
                    }
                }
                genericHolder.timeLineView.setEndLine(null)
            }
        }

        override fun getItemViewType(position: Int): Int {

            // Ids longer than 11 characters are state rows. A state row followed by another state
            // row is a middle row, and one followed by a header or at the end of the list is the
            // day's last row. Position 0, out-of-range positions and short ids are headers, so
            // [hdr, s, s, hdr, s] gives date, state, end, date, end.
            return when {
                position == 0 -> dateViewType
                deviceStateValueList.size <= position || position < 0 -> dateViewType
                deviceStateValueList[position].deviceId.length > 11 -> {
                    return if (position + 1 < deviceStateValueList.size) {
                        if (deviceStateValueList[position + 1].deviceId.length > 11) {
                            return stateViewType
                        }
                        endViewType
                    } else
                        endViewType
                }
                else -> dateViewType
            }

        }
    }
}
