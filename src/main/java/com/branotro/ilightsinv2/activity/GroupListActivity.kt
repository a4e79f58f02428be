/*
 * Shows the stored device groups as a list, with each group's device count and gateway name, and
 * opens an edit screen when a group is tapped. initToolbar loads the sorted groups into groupList
 * and fills two lookup maps, keyed by database index, that hold device counts and gateways. The
 * adapter reads all three when binding rows. The title, the lists and the adapter are refreshed
 * from the same reload on creation and on either of two main-thread events.
 */
package com.branotro.ilightsinv2.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.base.BaseToolbarActivity
import com.branotro.ilightsinv2.device.Device
import com.branotro.ilightsinv2.device.GatewayConfig
import com.branotro.ilightsinv2.message.GroupListUpdateEvent
import com.branotro.ilightsinv2.message.IntArgHolder
import com.branotro.ilightsinv2.util.ByteUtils
import com.branotro.ilightsinv2.util.DeviceSorter
import com.branotro.ilightsinv2.viewholder.DeviceHolder
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class GroupListActivity : BaseToolbarActivity() {

    override fun getLayoutResId(): Int {
        return R.layout.fragment_group_list
    }

    /**
     * Replaced by a new list on each reload rather than filled in place, so the adapter must
     * always read it through the activity field.
     */
    private var groupList: ArrayList<Device> = ArrayList()
    private lateinit var groupListAdapter: GroupListAdapter

    /**
     * Maps a group's database index to the number of devices that group holds.
     */
    private val deviceCounts: HashMap<Int, Int> = HashMap()
    /**
     * Maps a gateway's database index to its stored configuration, used to name each group's
     * gateway.
     */
    private val gatewayMap: HashMap<Int, GatewayConfig> = HashMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Data must be loaded first so the subtitle count and the adapter see the groups.
        initToolbar()

        updateTitle()

        setupRecyclerView()
    }

    override fun onDestroy() {
        super.onDestroy()

        groupList.clear()
        deviceCounts.clear()
        gatewayMap.clear()
    }

    private fun updateTitle() {
        setTitle(R.string.group_list_fragment_title)
        // Counts of 0 and 1 use the singular label, so 1 gives "1 " plus the singular text and 3
        // gives "3 " plus the plural text.
        val subtitle = groupList.size.toString() + " " +
                if (groupList.size <= 1) {
                    getString(R.string.group_list_fragment_group_count_singular)
                } else {
                    getString(R.string.group_list_fragment_group_count_plural)
                }
        setSubtitle(subtitle)
    }

    /**
     * Both event handlers reload from storage before redrawing, so the subtitle and rows match the
     * latest stored groups.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public fun onNotifyGroupUpdateEvent(message: GroupListUpdateEvent) {
        initToolbar()
        updateTitle()
        groupListAdapter.notifyDataSetChanged()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public fun onUpdateGroupListItemEvent(message: IntArgHolder) {
        initToolbar()
        updateTitle()
        groupListAdapter.notifyDataSetChanged()
    }

    // Reloads the groups, their device counts and the known gateways
    fun initToolbar() {
        groupList.clear()
        val deviceSorter = DeviceSorter.forDevices(manager2.getDevicesAndGroups(false, true))
        deviceSorter.sortDevices()
        groupList = deviceSorter.getDevices()
        // Counts are overwritten per index on each reload, but this map and the gateway map are
        // not cleared here.
        for (group in groupList) {
            val deviceSize = database.getGroupDevicesByGroup(group.databaseIndex).size
            deviceCounts.put(group.databaseIndex, deviceSize)
        }

        for (gw in database.getAllGateways()) {
            gatewayMap.put(gw.databaseIndex, gw)
        }
    }

    fun setupRecyclerView() {
        groupListAdapter = GroupListAdapter()
        findViewById<RecyclerView>(R.id.groupListRecyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.groupListRecyclerView).adapter = groupListAdapter
        groupListAdapter.notifyDataSetChanged()
    }

    private inner class GroupListAdapter: RecyclerView.Adapter<DeviceHolder>() {
        override fun getItemCount(): Int {
            return groupList.size
        }

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(holder: DeviceHolder, position: Int) {
            val group = this@GroupListActivity.groupList.get(position)

            val bytes = group.deviceName
            // Unnamed groups show a placeholder followed by their address
            if (bytes.isEmpty() || bytes[0].toInt() == 0) {
                holder.titleView.text = getString(R.string.group_list_fragment_group_name_empty_label) + group.addressHexStr
                holder.valueText.text = ""
                holder.subtitleView.text = ""
            } else {
                holder.titleView.text = ByteUtils.bytesToString(group.deviceName)
                // Device count that initToolbar stored for this group.
                holder.valueText.text = this@GroupListActivity.deviceCounts.get(group.databaseIndex).toString()
                val gw = this@GroupListActivity.gatewayMap.get(group.gatewayDatabaseIndex)
                if (gw != null) {
                    holder.subtitleView.text = ByteUtils.bytesToString(gw.gatewayName)
                } else {
                    // The group points to a gateway index that is not in the stored gateways.
                    holder.subtitleView.text = getString(R.string.socket_reciever_gateway_name_empty_label)
                }
            }

            holder.iconView.setImageResource(group.groupDisplayImageID)

            holder.itemView.setOnClickListener {
                // Editing is only allowed when the group's gateway has a connection that is not
                // remote.
                val deviceConnection = this@GroupListActivity.manager2.getGatewayByIndex(group.gatewayDatabaseIndex)
                if (deviceConnection == null || deviceConnection.isRemote) {
                    updateToastShort(getString(R.string.canNotModifyDeviceInRemoteMode))
                } else {
                    val di = Intent(this@GroupListActivity, GroupEditActivity::class.java)
                    // Passes the group and a mode value of 0 to the edit screen.
                    di.putExtra("diverType", 0)
                    di.putExtra("Group", this@GroupListActivity.groupList.get(position))
                    startActivity(di)
                }
            }

            // Rows are recycled, so every bound row resets these views. Clicks are handled by the
            // whole item view, not this inner layout.
            holder.clickLayout.isClickable = false
            holder.clickLayout.isFocusable = false
            holder.clickLayout.background = null
            holder.subtitleView.visibility = View.VISIBLE
            holder.valueText.visibility = View.VISIBLE
            holder.rootLayout.visibility = View.VISIBLE
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceHolder {
            val holder = DeviceHolder(this@GroupListActivity, parent)
            return holder
        }
    }
}
