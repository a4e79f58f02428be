/*
 * Lists every device from manager2 in sorted order, shows the gateway each one belongs to, and
 * opens the edit screen when a row is tapped. initData fills both the devices list and the
 * gatewaysByIndex map, and bindViewHolder reads both of them for each row. A DeviceListUpdateEvent
 * from the event bus runs initData again, notifies the object returned by initToolbar() that its
 * data changed, redraws the title and subtitle, and stops the swipe-refresh spinner.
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
import com.branotro.ilightsinv2.device.GatewayConfig
import com.branotro.ilightsinv2.message.DeviceListUpdateEvent
import com.branotro.ilightsinv2.util.ByteUtils
import com.branotro.ilightsinv2.util.DeviceSorter
import com.branotro.ilightsinv2.viewholder.DeviceHolder
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Arrays

class DeviceListActivity : BaseRecyclerToolbarActivity() {
    private var emptyViewEnabled = false
    private var dividerEnabled3 = true
    private var devices: List<Device> = mutableListOf()
    private val gatewaysByIndex = HashMap<Int, GatewayConfig>()

    /**
     * Swipe-to-refresh stays off because nothing in this class ever sets emptyViewEnabled to true.
     */
    override val isSwipeRefreshEnabled: Boolean get() = emptyViewEnabled

    override val isDividerEnabled: Boolean get() = dividerEnabled3

    override fun initViews() { }

    private fun setupRecyclerView() {
        setTitle(R.string.editDevice)
        // The plural string is used only when there are more than one device: 3 devices gives "3 "
        // plus the devices string, while 1 or 0 devices gives the singular device string.
        setSubtitle("${devices.size} ${getString(if (devices.size > 1) R.string.devices else R.string.device)}")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupRecyclerView()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeviceListUpdateEvent(event: DeviceListUpdateEvent) {
        // ThreadMode.MAIN delivers this handler on the main thread, so it can touch the adapter
        // and views directly.
        logMessage("通州界面更新了")
        initData()
        initToolbar().notifyDataSetChanged()
        setupRecyclerView()
        val swipeRefresh = findViewCached(R.id.baseRecyclerToolbarSwipeRefreshLayout) as SwipeRefreshLayout
        swipeRefresh.isRefreshing = false
    }

    override fun getItemViewType(position: Int): Int = 0

    override fun getItemCount(): Int = devices.size

    override fun initData() {
        val sorter = DeviceSorter.forDevices(manager2.getDevicesAndGroups(true, false))
        sorter.sortDevices()
        devices = sorter.devices
        // The map is not cleared here, so on a reload each gateway just overwrites the entry with
        // the same databaseIndex.
        for (gateway in database.getAllGateways()) {
            gatewaysByIndex[gateway.databaseIndex] = gateway
        }
    }

    override fun createViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        return DeviceHolder(this, parent)
    }

    override fun bindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        if (holder is DeviceHolder) {
            val device = devices[position]
            holder.iconView.setImageResource(device.deviceDisplayImageID)
            // The raw address bytes are logged each time a row is bound, so scrolling produces
            // repeated log lines.
            val addressText = Arrays.toString(device.deviceAddress)
            logMessage(addressText)
            holder.titleView.text = device.getDisplayName(this)

            holder.arrowView.visibility = View.VISIBLE
            holder.subtitleView.visibility = View.VISIBLE

            // This lookup uses the map cached by initData, and a device whose index has no entry
            // shows the unknownGateway string.
            val gateway = gatewaysByIndex[device.gatewayDatabaseIndex]
            if (gateway != null) {
                holder.subtitleView.text = ByteUtils.bytesToString(gateway.gatewayName)
            } else {
                holder.subtitleView.text = getString(R.string.unknownGateway)
            }

            holder.itemView.setOnClickListener {
                // The click looks up the gateway live from the gateway manager, not from the cached map.
                val owningGateway = manager2.getGatewayByIndex(device.gatewayDatabaseIndex)
                // Editing is allowed only when a gateway is found and it is not remote; a missing
                // gateway also falls through to the remote-mode toast.
                if (owningGateway != null && !owningGateway.isRemote) {
                    val intent = Intent(this@DeviceListActivity, DeviceEditActivity::class.java)
                    intent.putExtra("diverType", 0)
                    intent.putExtra("Device", device)
                    startActivity(intent)
                } else {
                    val err = getString(R.string.canNotModifyDeviceInRemoteMode)
                    updateToastShort(err)
                }
            }
            // A long press only logs the device's name, its number read as a short, its hex
            // address and its endpoint; returning true consumes the press so no click follows it.
            holder.itemView.setOnLongClickListener {
                logMessage("【设备信息】名称" + device.deviceName +
                        " 序号" + ByteUtils.bytesToShort(device.num) +
                        " 地址" + device.addressHexStr +
                        " endpoint" + ByteUtils.byteToHex(device.endPoint) + " ")
                true
            }

            // Reset on every bind so clickLayout never takes touches and never shows a background.
            holder.clickLayout.background = null
            holder.clickLayout.isClickable = false
            holder.clickLayout.isFocusable = false
        }
    }
}
