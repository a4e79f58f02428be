/*
 * Lets the user choose devices from a list and returns the choice by posting a
 * SimpleDeviceMapHolder. onCreate runs loadDevices first, which reads the intent extras and fills
 * allDeviceList with items keyed by database index and adaptList with those keys in row order; the
 * adapter and listeners set up afterwards read both. A "Filter" extra selects group mode, where
 * new choices stop at upperLimit and some filter types leave out devices in another group; without
 * it the screen is in gateway mode. Choose All, row taps and Save all work on the isChoose flags
 * of the items in allDeviceList.
 */
package com.branotro.ilightsinv2.activity

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.base.BaseToolbarActivity
import com.branotro.ilightsinv2.device.AreaInfo
import com.branotro.ilightsinv2.device.Device
import com.branotro.ilightsinv2.message.SimpleDeviceMapHolder
import com.branotro.ilightsinv2.util.DeviceSorter
import com.branotro.ilightsinv2.viewholder.DividerDecoration

class DeviceSelectActivity : BaseToolbarActivity() {

    private lateinit var adapter: DeviceAdapter
    /**
     * Only decides which label and action Choose All uses; row taps never change it.
     */
    private var allSelected = false
    /**
     * Cap on chosen items in group mode, read from "UpperLimit"; the default 0 blocks every new
     * choice in that mode.
     */
    private var upperLimit = 0
    /**
     * True only when the intent has no "Filter" extra.
     */
    private var gatewayMode = false
    private var filterTypes = intArrayOf()
    /**
     * Keyed by device database index; Save removes the unchosen entries from this map before
     * posting it.
     */
    private val allDeviceList = HashMap<Int, AreaInfo.DeviceItem>()
    /**
     * Row order for the adapter; each key appears once, at the place the sorted device list first
     * produced it.
     */
    private val adaptList = ArrayList<Int>()

    override fun getLayoutResId(): Int {
        return R.layout.activity_device_select
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadDevices()
        setupTitle()
        setupRecyclerView()
        setupListeners()
    }

    /**
     * Walks every item on each call, so the count includes chosen items wherever they sit in the
     * list.
     */
    private fun getSelectedCount(): Int {
        var selectedCount = 0
        for (i in allDeviceList.values) {
            if (i.isChoose)
                selectedCount++
        }
        return selectedCount
    }

    private fun setupListeners() {
        findViewById<Button>(R.id.deviceSelectHideAddedDevice).visibility = View.GONE
        findViewById<LinearLayout>(R.id.deviceSelectedNumberLayout).visibility = View.VISIBLE
        // Starts at the number of items preselected through "SelectedList".
        findViewById<TextView>(R.id.deviceSelectedNumber).text = getSelectedCount().toString()
        findViewById<Button>(R.id.deviceSelectChooseAll).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Unselecting in gateway mode keeps remote gateway devices chosen. This matches
                // the row click, which refuses to unchoose them. In group mode Choose All stops at upperLimit.
                if (allSelected) {
                    findViewById<Button>(R.id.deviceSelectChooseAll).setText(R.string.Choose_All)
                    allSelected = false
                    for (item in allDeviceList.values) {
                        if (gatewayMode) {
                            item.isChoose = item.gatewayisRemote
                        }else{
                            item.isChoose = false
                        }
                    }
                } else {
                    allSelected = true
                    // Starts from the items already chosen so they count toward the cap; with
                    // upperLimit 5 and 3 chosen, two more get chosen, then the toast shows and the
                    // loop stops.
                    var count = getSelectedCount()
                    for (item in allDeviceList.values) {
                        if (!gatewayMode && !item.isChoose) {
                            if (count >= upperLimit) {
                                showToastByResOnUi(R.string.Max_number_of_group)
                                // Items after the break stay as they were, yet allSelected is
                                // still set and the button reads Unselect all.
                                break
                            }
                            count++
                        }
                        // In gateway mode no cap applies, so every item ends up chosen.
                        item.isChoose = true
                    }
                    findViewById<Button>(R.id.deviceSelectChooseAll).setText(R.string.Unselect_all)
                }
                findViewById<TextView>(R.id.deviceSelectedNumber).text = getSelectedCount().toString()
                adapter.notifyDataSetChanged()
            }
        })

        findViewById<Button>(R.id.deviceSelectSaveButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Unchosen entries are removed from allDeviceList itself, so the posted map holds
                // only chosen items.
                val iterator = allDeviceList.values.iterator()
                while (iterator.hasNext()) {
                    val i = iterator.next()
                    if (!i.isChoose) {
                        iterator.remove()
                    }
                }
                // The choice goes back through the event bus, not through an activity result.
                postEvent(SimpleDeviceMapHolder(allDeviceList))
                finish()
            }
        })
    }

    private fun loadDevices() {
        upperLimit = intent.getIntExtra("UpperLimit", 0)
        allDeviceList.clear()
        val selectedDeviceList = HashMap<Int, AreaInfo.DeviceItem>()
        //获取已经选择的设备列表
        if (intent.hasExtra("SelectedList")) {
            // Keys of this map only mark devices as chosen; new items are built for them below.
            val sd = intent.getSerializableExtra("SelectedList") as HashMap<Int, AreaInfo.DeviceItem>?
            sd?.let {
                selectedDeviceList.putAll(it)
            }
        }
        var deviceList = arrayListOf<Device>()
        if (intent.hasExtra("Filter")) {
            // With diverType 1, the default, only devices in no group are kept; any other value
            // also keeps devices already in the group at GroupDatabaseIndex.
            val type = intent.getIntExtra("diverType", 1)
            val groupId = intent.getIntExtra("GroupDatabaseIndex", 0)
            //加载所有设备和组
            filterTypes = intent.getIntArrayExtra("Filter")
            val gatewayIndex = intent.getIntExtra("GatewayDatabaseIndex", 0)
            val sorter = DeviceSorter.forDevices(
                manager2.getDevicesAndGroups(
                    true,
                    false,
                    gatewayIndex,
                    true
                )
            )
            sorter.expandDesignated(
                this,
                4,
                5,
                12,
                13
            )
            sorter.excludeTypes(filterTypes)
            sorter.sortDevices()
            deviceList = sorter.getDevices()
            // Only the first filter type decides whether the group check runs; later entries play
            // no part here.
            when (filterTypes[0]) {
                4, 5, 12, 13, 20001, 30001, 40001, 50001 -> {
                    val newDeviceList = arrayListOf<Device>()
                    //在其他组的设备不可选
                    for (device in deviceList) {
                        if (type == 1) {
                            //只能选择没有在组中的设备
                            val groupIndex =
                                database.getGroupIndexOfDevice(device.databaseIndex, gatewayIndex)
                            // A group index of 0 is treated as belonging to no group.
                            if (groupIndex == 0) {
                                newDeviceList.add(device)
                            }
                        } else {
                            val groupIndex =
                                database.getGroupIndexOfDevice(device.databaseIndex, gatewayIndex)
                            // With groupId 7, devices in group 7 or in none stay, and a device in
                            // group 3 is dropped.
                            if (groupIndex == 0 || groupIndex == groupId) {
                                newDeviceList.add(device)
                            }
                        }
                    }
                    deviceList = newDeviceList
                }
            }

        } else {

            gatewayMode = true
            val sorter = DeviceSorter.forDevices(
                manager2.getDevicesAndGroups(
                    true,
                    true,
                    0,
                    false
                ))
            sorter.sortByDeviceGroup(
                true,
                8,
                9,
                6,
                7,
                11,
                15,
                18
            )
            sorter.sortDevices()
            deviceList = sorter.getDevices()
        }

        for (d in deviceList) {
            var isSelected = false
            if (selectedDeviceList.containsKey(d.databaseIndex)) {
                isSelected = true
            }
            // A remote gateway device gets a row only if it was preselected.
            if (gatewayMode) {
                //网关模式下，未选中的远程设备不会在adaptList显示
                if (!isSelected && d.isGatewayRemote) {
                    continue
                }
            }
            val item = AreaInfo.DeviceItem()
            item.address = d.deviceAddress
            item.endPoint = d.endPoint
            item.gatewaydbindex = d.gatewayDatabaseIndex
            item.devciedbindex = d.databaseIndex
            item.name = d.getDisplayName(this)
            item.ImageId = d.displayImageID
            item.isChoose = isSelected
            item.type = d.deviceType
            // Outside gateway mode gatewayisRemote is left unset, and the row-click check ignores
            // it there.
            if (gatewayMode) {
                item.gatewayisRemote = d.isGatewayRemote
            }
            // A repeated databaseIndex keeps its first row position, while the later item replaces
            // the stored one.
            if (!allDeviceList.containsKey(d.databaseIndex)) {
                adaptList.add(d.databaseIndex)
            }
            allDeviceList[d.databaseIndex] = item

        }

    }

    private fun setupRecyclerView() {
        findViewById<RecyclerView>(R.id.deviceSelectRecyclerView).setLayoutManager(LinearLayoutManager(this))
        findViewById<RecyclerView>(R.id.deviceSelectRecyclerView).addItemDecoration(DividerDecoration(this))
        adapter = DeviceAdapter()
        findViewById<RecyclerView>(R.id.deviceSelectRecyclerView).setAdapter(adapter)
    }

    private fun setupTitle(){
        // getStringExtra gives null when "Group" is missing.
        setTitle(intent.getStringExtra("Group"))
    }

    /**
     * Binds rows by adaptList position to items in allDeviceList; a tap edits the item itself, so
     * the choice outlives view recycling.
     */
    inner class DeviceAdapter : androidx.recyclerview.widget.RecyclerView.Adapter<DeviceViewHolder>() {
        override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
            val key = adaptList[position]
            // A key of 0 is not bound, so that row keeps whatever the recycled view last showed.
            if (key != 0) {
                if (allDeviceList.containsKey(key)) {
                    allDeviceList[key]?.let { item ->
                        holder.checkBox.isClickable = false
                        holder.nameView.text = item.name
                        holder.imageView.setImageResource(item.ImageId)
                        holder.checkBox.isChecked = item.isChoose
                        // The listener captures this item and is replaced each time the view is
                        // rebound.
                        holder.itemView.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                if (gatewayMode && item.gatewayisRemote && item.isChoose) {
                                    showToastByResOnUi(R.string.The_remote_device_is_gateway)
                                    return
                                }else if(!gatewayMode && !item.isChoose ){
                                    // With upperLimit 4 and 4 chosen, a tap on an unchosen row
                                    // only shows the toast; unchoosing is never blocked here.
                                    val count = getSelectedCount()
                                    if(count >= upperLimit){
                                        showToastByResOnUi(R.string.Max_number_of_group)
                                        return
                                    }
                                }
                                item.isChoose = !item.isChoose
                                holder.checkBox.isChecked = item.isChoose
                                findViewById<TextView>(R.id.deviceSelectedNumber).text = getSelectedCount().toString()
                                // For these types a freshly chosen item with no binding that
                                // counts gets a long toast asking to configure it.
                                when (item.type) {
                                    3, 5, 13, 30001, 50001 -> {
                                        val bindDevices = database.getBindDeviceList(item.devciedbindex, item.gatewaydbindex)
                                        var noBindCount = 0
                                        if(bindDevices.isNotEmpty()) {
                                            for (b in bindDevices) {
                                                if (item.isGroup()) {
                                                    // For a group a binding counts only if some slot
                                                    // points at something other than -1 or the group
                                                    // itself; slots (-1, 12, -1) for group 12 do not
                                                    // count.
                                                    if ((b.bindDatabaseIndex1 == -1 || b.bindDatabaseIndex1 == item.devciedbindex) && (b.bindDatabaseIndex2 == -1 || b.bindDatabaseIndex2 == item.devciedbindex) && (b.bindDatabaseIndex3 == -1 || b.bindDatabaseIndex3 == item.devciedbindex)) {
                                                        continue
                                                    }
                                                }else{
                                                    // For a single device any slot other than -1 makes
                                                    // the binding count.
                                                    if (b.bindDatabaseIndex1 == -1 && b.bindDatabaseIndex2 == -1 && b.bindDatabaseIndex3 == -1) {
                                                        continue
                                                    }
                                                }
                                                noBindCount++
                                            }
                                        }
                                        // Warns only when the item has just been chosen, not when
                                        // it is unchosen.
                                        if(holder.checkBox.isChecked && noBindCount == 0) {
                                            showLongToast(item.name + " " + getString(R.string.Please_configure_device))
                                        }
                                    }
                                }
                            }
                        })
                    }
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
            return DeviceViewHolder(
                layoutInflater.inflate(
                    R.layout.item_device_selecte,
                    parent,
                    false
                )
            )
        }

        override fun getItemCount(): Int {
            return adaptList.size
        }

    }


    /**
     * The checkbox is made non-clickable during binding, so only the row click toggles the choice.
     */
    inner class DeviceViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.itemDeviceSelectImage)
        val checkBox: CheckBox = itemView.findViewById(R.id.itemDeviceSelectCheckBox)
        val nameView: TextView = itemView.findViewById(R.id.itemDeviceSelectName)
    }

}
