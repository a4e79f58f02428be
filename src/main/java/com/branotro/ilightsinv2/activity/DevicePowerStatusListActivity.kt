/*
 * Builds a system report list from the application's connected devices, keeping only devices whose
 * MAC hex key appears in groupMap, each MAC once, sorted, with an extra row at the top for all
 * devices. A tap opens SystemReportChartActivity and passes the choice through fields on
 * myApplication rather than intent extras. The summary row sets retryCount to 1, and a device row
 * sets retryCount to 0 and currentUser to that device. A DeviceListUpdateEvent rebuilds the list,
 * notifies the adapter and stops the refresh spinner.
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
import com.branotro.ilightsinv2.viewholder.DeviceHolder
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DevicePowerStatusListActivity : BaseRecyclerToolbarActivity() {
    private var emptyViewEnabled = false
    private var dividerEnabled4 = true
    /**
     * When the list is not empty, index 0 holds a placeholder Device, and the real devices start
     * at index 1.
     */
    private var devices: MutableList<Device> = ArrayList(0)
    /**
     * Only the keys matter here; the map works as a seen-set so that duplicate MACs in
     * connectedList are added once.
     */
    private var addedMacs = HashMap<String, String>()

    override val isSwipeRefreshEnabled: Boolean get() = emptyViewEnabled

    override val isDividerEnabled: Boolean get() = dividerEnabled4

    override fun initViews() { }

    private fun setupRecyclerView() {
        setTitle(R.string.systemreport)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupRecyclerView()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeviceListUpdateEvent(event: DeviceListUpdateEvent) {
        logMessage("通州界面更新了")
        initData()
        initToolbar().notifyDataSetChanged()
        setupRecyclerView()
        val swipeRefresh = findViewById(R.id.baseRecyclerToolbarSwipeRefreshLayout) as SwipeRefreshLayout
        swipeRefresh.isRefreshing = false
    }

    override fun getItemViewType(position: Int): Int = 0

    override fun getItemCount(): Int = devices.size

    override fun initData() {
        devices.clear()
        addedMacs.clear()
        // A null connectedList or groupMap throws at the !!, and the catch only logs it, so the
        // list stays empty.
        try {
            val deviceList = myApplication.connectedList!!
            val reportedBindingMap = myApplication.groupMap!!
            // Keep only devices that have records, one entry per MAC address
            for (device in deviceList) {
                // The MAC bytes turned into a hex string form the key checked against groupMap and
                // addedMacs.
                val macKey = ByteUtils.bytesToHex(device.macAddress)
                if (reportedBindingMap.containsKey(macKey) && !addedMacs.containsKey(macKey)) {
                    devices.add(device)
                    addedMacs[macKey] = macKey
                }
            }
        } catch (e: Exception) {
            logMessage("异常--$e")
        }
        // Sorting and the placeholder happen only when at least one device matched, so with no
        // matches getItemCount is 0 and no summary row appears.
        if (devices.size > 0) {
            val sorter = DeviceSorter.forDevices(devices as ArrayList<Device>)
            sorter.sortDevices()
            devices = sorter.devices
            // Placeholder entry backing the summary row at position 0
            devices.add(0, Device())
        }
        logMessage("【设备信息】")
    }

    override fun createViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        return DeviceHolder(this, parent)
    }

    override fun bindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        if (holder is DeviceHolder) {
            // Position 0 is always the summary row, so the placeholder Device at that index is
            // never read.
            if (position == 0) {
                holder.iconView.setImageResource(R.drawable.ic_power_total)
                holder.titleView.text = getString(R.string.alldevice)
                holder.itemView.setOnClickListener {
                    val intent = Intent(this@DevicePowerStatusListActivity, SystemReportChartActivity::class.java)
                    // The summary row leaves currentUser unchanged and sets only retryCount.
                    myApplication.retryCount = 1
                    startActivity(intent)
                }
            } else {
                val device = devices[position]
                holder.iconView.setImageResource(device.deviceDisplayImageID)
                holder.titleView.text = device.getDisplayName(this)

                holder.itemView.setOnClickListener {
                    val intent = Intent(this@DevicePowerStatusListActivity, SystemReportChartActivity::class.java)
                    myApplication.retryCount = 0
                    myApplication.currentUser = device
                    startActivity(intent)
                }
            }
            holder.arrowView.visibility = View.VISIBLE
            // clickLayout is made visible on every bind, while rootLayout loses its background and
            // does not take clicks or focus itself.
            holder.clickLayout.visibility = View.VISIBLE

            holder.rootLayout.background = null
            holder.rootLayout.isClickable = false
            holder.rootLayout.isFocusable = false
        }
    }
}
