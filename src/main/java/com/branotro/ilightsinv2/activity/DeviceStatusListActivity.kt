/*
 * Lists the devices whose state mode is passed in the launching intent and opens a details screen
 * when one is tapped. initViews reads the "device_state" extra, initData filters the sorted
 * devices against the application's per-MAC state packets, and setupHeadView sets the title and
 * count subtitle from the result. A DeviceListUpdateEvent delivered on the main thread repeats
 * that rebuild and refreshes the adapter. The bind callbacks read deviceList by position, so it
 * must be rebuilt before any notify call.
 */
package com.branotro.ilightsinv2.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.base.BaseRecyclerToolbarActivity
import com.branotro.ilightsinv2.device.Device
import com.branotro.ilightsinv2.message.DeviceListUpdateEvent
import com.branotro.ilightsinv2.util.ByteUtils
import com.branotro.ilightsinv2.util.DeviceSorter
import com.branotro.ilightsinv2.util.DeviceStatePacket
import com.branotro.ilightsinv2.viewholder.DeviceHolder
import java.util.Arrays
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DeviceStatusListActivity : BaseRecyclerToolbarActivity() {

    /**
     * Returned by isSwipeRefreshEnabled and never changed here, so that property reports false.
     */
    private var swipeRefreshEnabled2: Boolean = false
    /**
     * Mode read from the intent in initViews; -1 when the extra is absent, which matches neither
     * 11 nor 12.
     */
    private var deviceState = -1
    private var backEnabled: Boolean = true
    override val isSwipeRefreshEnabled: Boolean get() = swipeRefreshEnabled2

    override val isDividerEnabled: Boolean get() = backEnabled

    private var deviceList: MutableList<Device> = mutableListOf()

    /**
     * Returns the current mode; the item click listener uses it to pick a target screen.
     */
    fun setupRecyclerView(): Int {
        return deviceState
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupHeadView()
    }

    private fun setupHeadView() {
        // Any mode other than 11 or 12 leaves the title unchanged.
        when (deviceState) {
            11 -> {
                setTitle(R.string.title_bgs_active)
            }
            12 -> {
                setTitle(R.string.title_lamp_activity)
            }
        }
        // Picks singular or plural by count: 0 or 1 devices uses R.string.device, while 3 devices
        // gives "3 " followed by the R.string.devices text.
        val string = if (deviceList.size <= 1) R.string.device else R.string.devices
        setSubtitle(deviceList.size.toString() + " " + getString(string))
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeviceListUpdateEvent(event: DeviceListUpdateEvent) {
        // Logs a fixed marker message.
        logMessage("通州界面更新了")
        initData()
        initToolbar().notifyDataSetChanged()
        setupHeadView()

        val swipeRefreshLayout =
            findViewById<SwipeRefreshLayout>(R.id.baseRecyclerToolbarSwipeRefreshLayout)
        // Stops the refresh spinner once the list has been rebuilt.
        swipeRefreshLayout.isRefreshing = false
    }

    override fun getItemCount(): Int {
        return deviceList.size
    }

    override fun initData() {
        deviceList.clear()
        // Map keyed by the hex form of a device MAC, with a list of state packets for each device.
        val deviceStates = myApplication.deviceMap
        if (deviceStates != null) {
            val sorter =
                DeviceSorter.forDevices(manager2.getDevicesAndGroups(true, false))
            sorter.sortByDeviceGroup(
                false,
                11
            )
            sorter.sortDevices()
            val devices: MutableList<Device> = sorter.devices
            logMessage("【设备信息】")
            for (device in devices) {
                // Devices with no entry under their MAC key are skipped.
                if (deviceStates.containsKey(ByteUtils.bytesToHex(device.macAddress))) {
                    // Only mode 12 adds devices, so any other mode leaves the list empty.
                    if (deviceState == 12) {
                        val packets: ArrayList<DeviceStatePacket> =
                            deviceStates[ByteUtils.bytesToHex(device.macAddress)]!!
                        // Keep only devices reporting at least one non-default state
                        var added = false
                        // For example, packets with indices [stateUnknown, stateUnknown] skip the
                        // device, while any other index includes it.
                        for (packet in packets) {
                            if (packet.index != DeviceStatePacket.stateUnknown) {
                                added = true
                            }
                        }
                        if (added) {
                            deviceList.add(device)
                        }
                    }
                }
            }
            // Re-sorts the filtered subset and replaces deviceList with the sorter's own list.
            val sorter2 = DeviceSorter.forDevices(deviceList as ArrayList<Device>)
            sorter2.sortDevices()
            deviceList = sorter2.devices
        } else {
            val error = getString(R.string.errorNotFoundInDatabase)
            updateToastShort(error)
            finish()
        }
    }

    override fun initViews() {
        deviceState = intent.getIntExtra("device_state", -1)
    }

    override fun createViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        return DeviceHolder(this, parent)
    }

    override fun bindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        if (holder !is DeviceHolder) return
        val device = deviceList[position]
        holder.iconView.setImageResource(device.deviceDisplayImageID)
        val address = Arrays.toString(device.deviceAddress)
        logMessage(address)
        holder.titleView.text = device.getDisplayName(this)
        holder.arrowView.visibility = View.VISIBLE
        holder.clickLayout.visibility = View.VISIBLE

        // In mode 12, passes the mode and the bound Device to DeviceStatusDetailsActivity; taps in
        // other modes do nothing.
        holder.itemView.setOnClickListener {
            when (setupRecyclerView()) {
                12 -> {
                    val intent = Intent(this, DeviceStatusDetailsActivity::class.java)
                    intent.putExtra("device_state", 12)
                    intent.putExtra("Device", device)
                    startActivity(intent)
                }
            }
        }

        holder.itemView.setOnLongClickListener{
            logMessage("【设备信息】名称" + device.deviceName + " 序号" + ByteUtils.bytesToShort(device.num) + " 地址" + device.addressHexStr + " endpoint" + ByteUtils.byteToHex(device.endPoint) + " ")
            // Returning true consumes the long press, so no click follows it.
            true
        }

        // Clears the root layout's background and click handling, leaving itemView's listeners to
        // handle touches.
        holder.rootLayout.background = null
        holder.rootLayout.isClickable = false
        holder.rootLayout.isFocusable = false
    }

    override fun getItemViewType(position: Int): Int {
        // Every row uses the same single view type.
        return 0
    }
}
