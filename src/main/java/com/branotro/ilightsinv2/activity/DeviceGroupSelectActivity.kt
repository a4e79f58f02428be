/*
 * Lets the user pick devices, either one by one or a whole light group at once, and posts the
 * picked set as an ItemListMessage. loadDevices builds shared DeviceItem objects in deviceMap,
 * files them under each group in groupDeviceMap, and leaves the ungrouped ones in deviceIds. The
 * adapter switches on selectMode: true lists the groups and then the ungrouped devices, and false
 * lists only the devices of the tapped group. Because the same DeviceItem instances sit in
 * deviceMap, groupDeviceMap, selectedItems and chosenDevices, a toggle in either view shows up in
 * the other.
 */
package com.branotro.ilightsinv2.activity

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.Button
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.base.BaseToolbarActivity
import com.branotro.ilightsinv2.device.AreaInfo
import com.branotro.ilightsinv2.message.ItemListMessage
import com.branotro.ilightsinv2.util.DeviceSorter
import com.branotro.ilightsinv2.viewholder.DeviceHolder
import com.branotro.ilightsinv2.viewholder.DividerDecoration
import java.util.Collections

class DeviceGroupSelectActivity() : BaseToolbarActivity() {
    override fun initToast() {
        onBackPressed()
    }

    override fun getLayoutResId() = R.layout.activity_device_group_select

    private fun initToolbar() {
        // The animation is lateinit and every mode switch plays it, so it must be loaded before
        // any click can happen.
        animation = loadAnimation(R.anim.activity_fade_in)
    }

    private fun initSaveButton() {
        findViewById<Button>(R.id.deviceGroupSelectSave).setOnClickListener {
            // In the group view this button only returns to the main list. Only in the main list
            // does it deliver chosenDevices and close the screen.
            if(!selectMode){
                selectMode = true
                findViewById<Button>(R.id.deviceGroupSelectSave).text = getString(R.string.common_ok)
                findViewById<RecyclerView>(R.id.deviceGroupSelectRecyclerView).startAnimation(animation)
                adapter.notifyDataSetChanged()
            }else {
                postEvent(ItemListMessage(chosenDevices))
                finish()
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun loadDevices(){
        // Devices chosen earlier arrive keyed by database index, and they start out checked.
        if(intent.hasExtra("AccountDevice")) {
            val map = intent.getSerializableExtra("AccountDevice") as HashMap<Int, AreaInfo.DeviceItem>?
            map?.let {
                chosenDevices.putAll(it)
            }
        }
        // The numeric arguments are passed through to the manager and sorter as they stand.
        val formatter = DeviceSorter.forDevices(manager2.getDevicesAndGroups(true, true, 0, false))
        formatter.sortByDeviceGroup(false, 8, 9, 6, 7, 11, 15, 18)
        formatter.sortDevices()
        val devices = formatter.devices
        devices.forEach { device->
            val chosen = chosenDevices[device.databaseIndex]
            // A device behind a remote gateway is listed only if it was already chosen, so it can
            // still appear as checked.
            if(chosen == null && device.isGatewayRemote) return@forEach
            val deviceItem = AreaInfo.DeviceItem().apply {
                address = device.deviceAddress
                endPoint = device.endPoint
                gatewaydbindex = device.gatewayDatabaseIndex
                devciedbindex = device.databaseIndex
                name = device.getDisplayName(this@DeviceGroupSelectActivity)
                ImageId = device.displayImageID
                type = device.deviceType
                // For a preselected device the remote flag comes from the chosen entry rather than
                // from the live device.
                if (chosen != null) {
                    isChoose = true
                    gatewayisRemote = chosen.gatewayisRemote
                }else{
                    gatewayisRemote = device.isGatewayRemote
                }
            }
            // A duplicate database index overwrites the item but is added to deviceIds only once,
            // so rows are never repeated.
            if(!deviceMap.containsKey(device.databaseIndex))  deviceIds.add(device.databaseIndex)
            deviceMap[device.databaseIndex] = deviceItem
        }
        val lightGroups = manager2.getAreas()
        lightGroups.forEach { lightGroup->
            var containsDevice = false
            // Areas that share a name are merged into one map under the outer group's database
            // index.
            manager2.getAreasByName(lightGroup.areaName).forEach { area->
                database.getAreaDevices(area).forEach { af->
                    val map = groupDeviceMap[lightGroup.databaseIndex]?: HashMap()
                    deviceMap[af.deviceDatabaseIndex]?.let {
                        map[af.deviceDatabaseIndex] = it
                        // A device that belongs to any group leaves deviceIds, so deviceIds ends
                        // up holding only ungrouped devices.
                        deviceIds.remove(af.deviceDatabaseIndex)
                    }
                    // A group is added once, the first time its map gets a listed device. Groups
                    // with no listed devices never appear.
                    if(!containsDevice && map.size >0){
                        containsDevice = true
                        groups.add(lightGroup)
                    }
                    groupDeviceMap[lightGroup.databaseIndex] = map
                }
            }
        }
        if(groups.size > 0) Collections.sort(groups, DeviceSorter.NameComparator(2))
    }

    private fun initRecyclerView() {
        adapter = DeviceSelectAdapter()
        findViewById<RecyclerView>(R.id.deviceGroupSelectRecyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.deviceGroupSelectRecyclerView).adapter = adapter
        findViewById<RecyclerView>(R.id.deviceGroupSelectRecyclerView).addItemDecoration(DividerDecoration(this))
    }

    private fun initTitle(){
        setTitle(R.string.devicegroupselect_devicegroup)
    }

    override fun onBackPressed() {
        // Back from the main list leaves without posting anything. Back from a group view returns
        // to the list, like the save button does.
        if(selectMode) super.onBackPressed()
        else {
            selectMode = true
            findViewById<Button>(R.id.deviceGroupSelectSave).setText(R.string.common_ok)
            findViewById<ViewGroup>(R.id.deviceGroupSelectRecyclerView).startAnimation(animation)
            adapter.notifyDataSetChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initTitle()
        initToolbar()
        initSaveButton()
        // Data must be loaded before the adapter is attached, since the adapter reads these
        // collections directly.
        loadDevices()
        initRecyclerView()
    }

    inner class DeviceSelectAdapter :RecyclerView.Adapter<DeviceHolder>(){
        /**
         * For example, with 2 groups and 3 ungrouped devices there are 5 rows. Position 3 maps to
         * deviceIds[1].
         */
        override fun getItemCount() = if(selectMode) groups.size+deviceIds.size else selectedItems.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = DeviceHolder(this@DeviceGroupSelectActivity,parent)
        override fun onBindViewHolder(holder: DeviceHolder, position: Int) {
            val item:Any? = if(selectMode) if(position < groups.size) groups[position]
            else deviceMap[deviceIds[position-groups.size]]
            else selectedItems[position]
            if(item is AreaInfo){
                holder.arrowView.visibility = View.VISIBLE
                holder.checkBox.visibility = View.GONE
                holder.switchView.visibility = View.GONE
                holder.subtitleView.visibility = View.GONE
                holder.titleView.text = item.getDisplayName(this@DeviceGroupSelectActivity)
                holder.itemView.setOnClickListener {
                    // Tapping the row body opens the group. Its devices are copied into
                    // selectedItems and sorted for the detail view.
                    selectMode = false
                    selectedItems.clear()
                    groupDeviceMap[item.databaseIndex]?.forEach {
                        selectedItems.add(it.value)
                    }
                    Collections.sort(selectedItems, DeviceSorter.TypeComparator(3))
                    findViewById<RecyclerView>(R.id.deviceGroupSelectRecyclerView).startAnimation(animation)
                    findViewById<Button>(R.id.deviceGroupSelectSave).text = getString(R.string.devicegroupselect_choosed)
                    adapter.notifyDataSetChanged()
                }
                holder.iconView.setImageResource(R.drawable.device_board_group)
                holder.checkBox.isChecked = item.isSelected
                holder.clickLayout.isClickable = true
                holder.checkBox.visibility = View.VISIBLE
                // The checkbox area toggles the whole group. Remote-gateway devices are skipped,
                // and devices already in the target state are left alone, so individual picks are
                // not duplicated.
                holder.clickLayout.setOnClickListener {
                    item.isSelected = !item.isSelected
                    groupDeviceMap[item.databaseIndex]?.let { map ->
                        map.forEach {
                            if(item.isSelected){
                                if(!it.value.gatewayisRemote && !chosenDevices.containsKey(it.key)){
                                    it.value.isChoose = true
                                    chosenDevices[it.key] = it.value
                                }
                            } else{
                                if(!it.value.gatewayisRemote && chosenDevices.containsKey(it.key)) {
                                    it.value.isChoose = false
                                    chosenDevices.remove(it.key)
                                }
                            }
                        }
                        // Every row may show a changed device, so the refresh covers the whole
                        // list and is posted to run after the click returns.
                        notifyAdapterChanged()
                    }
                }
            } else if (item is AreaInfo.DeviceItem) {
                holder.iconView.setImageResource(item.ImageId)
                holder.arrowView.visibility = View.GONE
                holder.checkBox.isClickable = false
                holder.checkBox.visibility = View.VISIBLE
                holder.titleView.text = item.name
                holder.subtitleView.visibility = View.GONE
                holder.checkBox.isChecked = item.isChoose
                holder.clickLayout.isClickable = true
                // The checkbox area forwards to the row click, so both areas share one toggle
                // path.
                holder.clickLayout.setOnClickListener { holder.itemView.performClick() }
                holder.itemView.setOnClickListener {
                    // Remote-gateway devices cannot be toggled. A tap only shows a toast.
                    if(item.gatewayisRemote){
                        showToastByResOnUi(R.string.devicegroupselect_remote)
                        return@setOnClickListener
                    }
                    item.isChoose = !item.isChoose
                    // chosenDevices is updated only for items known to deviceMap, and it is keyed
                    // by the same database index.
                    if(deviceMap[item.devciedbindex] != null) {
                        if (item.isChoose){
                            chosenDevices[item.devciedbindex] = item
                        }else chosenDevices.remove(item.devciedbindex)
                    }
                    notifyItemChangedLater(holder.adapterPosition)
                }
            }
        }
    }

    /**
     * Posting defers the rebind to a later message on handler2 instead of running it inside the
     * click callback.
     */
    private fun notifyItemChangedLater(pos: Int) = handler2.post { adapter.notifyItemChanged(pos) }

    private fun notifyAdapterChanged() = handler2.post { adapter.notifyDataSetChanged() }

    /**
     * Devices of the currently opened group, filled only when a group row is tapped.
     */
    private val selectedItems = ArrayList<Any>()
    /**
     * The result set, keyed by device database index. It is seeded from the intent and posted on
     * save.
     */
    private val chosenDevices = HashMap<Int,AreaInfo.DeviceItem>()
    /**
     * Every listed device by database index. Its items are the same instances that are held in the
     * group maps.
     */
    private val deviceMap = HashMap<Int,AreaInfo.DeviceItem>()
    /**
     * Ungrouped device indices, in sorter order, shown after the groups.
     */
    private val deviceIds = ArrayList<Int>()
    /**
     * Group database index to the listed devices of all areas sharing that group's name.
     */
    private val groupDeviceMap = HashMap<Int,HashMap<Int,AreaInfo.DeviceItem>>()
    /**
     * Groups with at least one listed device, sorted by name once loading ends.
     */
    private val groups = ArrayList<AreaInfo>()
    // true while groups and ungrouped devices are listed, false while the devices of one group are listed
    private var selectMode = true
    private lateinit var adapter: DeviceSelectAdapter
    private lateinit var animation:Animation
}
