/*
 * Shows a read-only list of one group's devices, where the group arrives through the intent as a
 * Device along with its name and member count. initViews reads those extras, or finishes the
 * activity if any is missing. initData reads deviceFilter from initViews, narrows the devices on
 * the group's gateway by category and membership into displayedDevices, and fills gatewayLookup.
 * The base activity's getItemCount, createViewHolder and bindViewHolder read only those two
 * collections.
 */
package com.branotro.ilightsinv2.activity

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.base.BaseRecyclerToolbarActivity
import com.branotro.ilightsinv2.data.DataRecords.GroupMember
import com.branotro.ilightsinv2.device.Device
import com.branotro.ilightsinv2.device.GatewayConfig
import com.branotro.ilightsinv2.util.ByteUtils
import com.branotro.ilightsinv2.util.DeviceSorter
import com.branotro.ilightsinv2.viewholder.DeviceHolder

class AreaDeviceListDevInGroupActivity : BaseRecyclerToolbarActivity() {
    private var selectable : Boolean = false
    private var groupSize : Int = 0
    private var extraDivider : Boolean = true
    /**
     * Holds the group itself: its databaseIndex is used as the group index, and its
     * gatewayDatabaseIndex and deviceType select the candidate devices.
     */
    private var deviceFilter : Device = Device()
    /**
     * Maps a gateway's databaseIndex to its config so each row can show its gateway's name.
     */
    private val gatewayLookup = HashMap<Int, GatewayConfig>()
    private var filterLabel : String = ""
    /**
     * Database indexes of group members that still resolve to a stored device.
     */
    private val groupMemberIds = HashSet<Int>()
    private val displayedDevices = ArrayList<Device>()
    /**
     * Stays -1 until initData maps deviceFilter.deviceType through mapDeviceType.
     */
    private var filterCategory : Int = -1
    override val isSwipeRefreshEnabled : Boolean
        get() = selectable

    override val isDividerEnabled : Boolean
        get() = extraDivider

    override fun getItemCount() : Int {
        return displayedDevices.size
    }

    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)
        setupRecyclerView()
    }

    private fun setupRecyclerView() {
        setTitle(filterLabel)
        // Depends on groupSize and filterLabel from the intent. For example, a size of 0 or 1 uses
        // mDeviceCount, so 1 gives "1 " plus that string, while 3 uses mDevicesCount.
        setSubtitle(groupSize.toString() + " " + getString(if (groupSize <= 1) R.string.mDeviceCount else R.string.mDevicesCount))
    }

    override fun createViewHolder(parent: ViewGroup?, viewType : Int) : RecyclerView.ViewHolder {
        return DeviceHolder(this, parent)
    }

    override fun getItemViewType(position : Int) : Int {
        // There is only one view type, so createViewHolder always builds a DeviceHolder.
        return 0
    }

    override fun initData() {
        val targetGateway : Int = deviceFilter.gatewayDatabaseIndex
        filterCategory = mapDeviceType(deviceFilter.deviceType)
        val currentGroupMembers : ArrayList<GroupMember> = database.getGroupDevicesByGroup(deviceFilter.databaseIndex)
        for (e in 0..currentGroupMembers.size - 1) {
            val deviceDatabaseIndex : Int = currentGroupMembers[e].deviceDatabaseIndex
            // Skips member records whose device no longer exists, so they can never be displayed.
            if (database.getDeviceByIndex(deviceDatabaseIndex) != null) {
                groupMemberIds.add(deviceDatabaseIndex)
            }
        }
        var devices = ArrayList<Device>()
        val sorter : DeviceSorter.DeviceListBuilder = DeviceSorter.forDevices(database.getDevicesByGateway(targetGateway))
        // The sorter gets the type codes 4, 5, 12 and 13 for expandDesignated, then the expanded
        // filter category for excludeTypes, before it sorts.
        sorter.expandDesignated(this, 4, 5, 12, 13)
        sorter.excludeTypes(expandTypes(filterCategory))
        sorter.sortDevices()
        val allDevices : ArrayList<Device> = sorter.getDevices()
        // For example, deviceType 4 maps to 40001, expandTypes gives [40001, 20001], and because
        // 40001 is listed here, the group-assignment check runs.
        if (filterCategory == 4 || filterCategory == 5 || filterCategory == 12 || filterCategory == 13 || filterCategory == 20001 || filterCategory == 30001 || filterCategory == 40001 || filterCategory == 50001) {
            var assignmentCheckerIndex : Int = 0
            while (assignmentCheckerIndex < allDevices.size) {
                val candidate = allDevices[assignmentCheckerIndex]
                val groupIndex : Int = database.getGroupIndexOfDevice(candidate.databaseIndex, targetGateway)
                // Keeps a device only when getGroupIndexOfDevice returns 0 or this group's own
                // index, so devices assigned to another group are dropped.
                if (groupIndex == 0 || groupIndex == deviceFilter.databaseIndex) {
                    devices.add(candidate)
                }
                assignmentCheckerIndex++
            }
        } else {
            devices = allDevices
        }
        var checkIndex : Int = 0

        // Intersects the candidates with groupMemberIds while keeping the sorter's order.
        while (checkIndex < devices.size) {
            val device = devices[checkIndex]
            if (groupMemberIds.contains(device.databaseIndex)) {
                displayedDevices.add(device)
            }
            checkIndex++
        }
        val allGateways : ArrayList<GatewayConfig> = database.getAllGateways()
        var index : Int = 0
        while (index < allGateways.size) {
            val gatewayDevice = allGateways[index]
            gatewayLookup[gatewayDevice.databaseIndex] = gatewayDevice
            index++
        }
    }

    override fun initViews() {
        // All three extras are required. If any is absent, the defaults stay in place and finish()
        // is called.
        if (intent.hasExtra("AreaDeviceListDevInGroup") && intent.hasExtra("AreaDeviceListDevInGroupName") && intent.hasExtra("AreaDeviceListDevInGroupSize")) {
            deviceFilter = intent.getSerializableExtra("AreaDeviceListDevInGroup") as Device
            filterLabel = intent.getStringExtra("AreaDeviceListDevInGroupName")
            groupSize = intent.getIntExtra("AreaDeviceListDevInGroupSize", 0)
        } else {
            finish()
        }
    }

    override fun bindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        if (holder is DeviceHolder) {
            val boundDevice : Device = displayedDevices[position]
            holder.iconView.setImageResource(boundDevice.deviceDisplayImageID)
            holder.titleView.text = boundDevice.getDisplayName(this)
            holder.arrowView.visibility = View.GONE
            holder.clickLayout.visibility = View.VISIBLE
            holder.extraLayout.visibility = View.VISIBLE
            // A device whose gateway is not in gatewayLookup shows mUnknownGateway instead of a
            // name.
            val knownGateway : GatewayConfig? = gatewayLookup[boundDevice.gatewayDatabaseIndex]
            if (knownGateway != null) {
                holder.timeView.text = ByteUtils.bytesToString(knownGateway.gatewayName)
            } else {
                holder.timeView.text = getString(R.string.mUnknownGateway)
            }
            // Removes the background and makes the row neither clickable nor focusable, so rows
            // only display data.
            holder.rootLayout.background = null
            holder.rootLayout.isClickable = false
            holder.rootLayout.isFocusable = false
        }
    }

    /**
     * Widens a category to the list handed to excludeTypes, for example 50001 becomes [50001,
     * 30001]. Unlisted values give a single-element array.
     */
    private fun expandTypes(i: Int): IntArray {
        return when (i) {
            4 -> intArrayOf(i, 12)
            40001 -> intArrayOf(i, 20001)
            50001 -> intArrayOf(i, 30001)
            else -> intArrayOf(i)
        }
    }

    /**
     * Codes not listed here pass through unchanged, so 12 stays 12 and 13 becomes 30001.
     */
    private fun mapDeviceType(i: Int): Int {
        return when (i) {
            1 -> 1
            2 -> 2
            4 -> 40001
            5 -> 50001
            10 -> 10
            20002 -> 20002
            13, 30001 -> 30001
            40001 -> 40001
            40002 -> 40002
            50001 -> 50001
            14 -> 14
            else -> i
        }
    }
}
