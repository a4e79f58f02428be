/*
 * Lists devices and groups that can take part in bindings, each row showing up to four bound
 * target names, and opens an editor when a row is tapped. initData builds the rows in three passes
 * over the sorted devices and groups from manager2 and the bind records in database. The first
 * pass collects the ids of devices already used as binding partners. The second filters the rows,
 * putting groups before devices, and fills deviceMap. The third attaches bound targets through
 * deviceMap. The list update event repeats initData and refreshes the adapter, and bindViewHolder
 * draws each row from bindItems.
 */
package com.branotro.ilightsinv2.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.base.BaseRecyclerToolbarActivity
import com.branotro.ilightsinv2.device.Device
import com.branotro.ilightsinv2.message.BindListUpdateEvent
import com.branotro.ilightsinv2.util.DeviceSorter
import com.branotro.ilightsinv2.viewholder.DividerDecoration
import org.greenrobot.eventbus.Subscribe

class BindListActivity : BaseRecyclerToolbarActivity() {

    /**
     * Maps databaseIndex to device for every entry in the sorted list, not only listed rows, so a
     * binding target can resolve to a device that has no row of its own.
     */
    private val deviceMap = HashMap<Int, Device>()
    /**
     * Rows in display order: all groups first, then all plain devices, each part in the sorter's
     * order.
     */
    private val bindItems = ArrayList<BindItem>()
    /**
     * Lazily created cache behind findViewCached, keyed by view resource id.
     */
    private var viewCache10: HashMap<Int, View>? = null
    /**
     * Backs isSwipeRefreshEnabled, so pull-to-refresh is offered only while this is true.
     */
    private var hasEmptyHint = false


    /**
     * Rebuilds the rows on the thread that delivers the event, then posts the adapter refresh to
     * the UI thread, because RecyclerView adapters must be notified there.
     */
    @Subscribe
    fun onBindListUpdateEvent(event: BindListUpdateEvent) {
        bindItems.clear()
        initData()
        runOnUiThread { getRecyclerAdapter(this).notifyDataSetChanged() }
    }


    override val isSwipeRefreshEnabled: Boolean
        get() = hasEmptyHint

    override fun initViews() {

    }

    /**
     * Fetches the base class's recycler view through the view cache and adds a divider between
     * rows.
     */
    private fun setupRecyclerView() {
        val recyclerView = findViewCached(R.id.baseRecyclerToolbarRecyclerView) as RecyclerView
        recyclerView.addItemDecoration(DividerDecoration(this))
    }

    private fun setupHeadView() {
        setTitle(R.string.bindSetting)
    }

    /**
     * super.onCreate runs first so the base layout exists before the title is set and the recycler
     * view is looked up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupHeadView()
        setupRecyclerView()
    }

    override fun getItemCount(): Int {
        return bindItems.size
    }

    /**
     * Every row uses the same layout, so createViewHolder ignores viewType.
     */
    override fun getItemViewType(position: Int): Int {
        return 0
    }

    /**
     * Rebuilds bindItems and deviceMap from scratch, so calling it again replaces the previous
     * rows instead of adding to them.
     */
    override fun initData() {

        val sorter = DeviceSorter.forDevices(manager2.getDevicesAndGroups(true, true, 0))
        sorter.sortDevices()
        val deviceList = sorter.devices
        bindItems.clear()
        deviceMap.clear()
        val groupItems = ArrayList<BindItem>()
        val deviceItems = ArrayList<BindItem>()

        // IDs of devices that already take part in a binding
        val hasBindDeviceIndexSet = HashSet<Int>()
        for (device in deviceList) {
            // Type 18 entries are skipped here because the second pass lists them unconditionally.
            if (device.isCanBindOtherDevice && device.deviceType != 18) {
                val bindPairList = database.getBindDeviceList(device.databaseIndex, device.gatewayDatabaseIndex)
                if (bindPairList.size > 0) {
                    for (pair in bindPairList) {
                        // The infix "and" binds tighter than "<", so only the low byte is tested:
                        // channel 0x1F3 gives 0xF3 and is skipped, while 0x0A is counted.
                        if (pair.channel and 0xff < 0xF0) {
                            val bindDeviceIndex: Int
                            var bindDevice: Device
                            // The partner comes from bindDatabaseIndex1 when the binding device is
                            // type 3, and from bindDatabaseIndex4 otherwise.
                            if (device.deviceType == 3) {
                                bindDeviceIndex = pair.bindDatabaseIndex1
                                bindDevice = database.getDeviceOrPlaceholder(bindDeviceIndex)
                            } else {
                                bindDeviceIndex = pair.bindDatabaseIndex4
                                bindDevice = database.getDeviceOrPlaceholder(bindDeviceIndex)
                            }


                            // A partner that is not type 3 gets its own id marked. If the partner
                            // is type 3, the current device is marked instead. Partners with id 0
                            // or less mark nothing.
                            if (bindDevice.deviceType != 3 && bindDevice.id > 0) {
                                hasBindDeviceIndexSet.add(bindDevice.id)
                            } else if (bindDevice.deviceType == 3 && bindDevice.id > 0) {
                                hasBindDeviceIndexSet.add(device.id)
                            }

                        }
                    }
                }
            }
        }


        // Second pass: builds a row for each qualifying entry. A device must also have no records
        // returned by getBindDevicesByDeviceIndex.
        for (device in deviceList) {
            // Type 18 devices are always listed. Other devices are listed only if they can bind
            // and no one else already binds to them (as partner, or as a binding's light target).
            if (device.deviceType == 18 || (device.isCanBindOtherDevice
                            && !hasBindDeviceIndexSet.contains(device.id)
                            && database.getBindDevicesByDeviceIndex(device.databaseIndex, device.gatewayDatabaseIndex).size == 0)) {


                val item = BindItem()
                item.group = device.isGroup
                item.imageRes = device.displayImageID
                item.name = device.getDisplayName(this@BindListActivity)
                item.deviceType = device.deviceType
                item.deviceIndex = device.databaseIndex
                item.gatewayIndex = device.gatewayDatabaseIndex
                item.gatewayRemote = device.isGatewayRemote

                // Types 5 and 13 swap in the microwave bind icon, using the device variant when
                // isDevice is true and the group variant otherwise.
                if (device.deviceType == 5 || device.deviceType == 13) {
                    item.name = device.getDisplayName(this@BindListActivity)
                    item.imageRes = if (device.isDevice)
                        R.drawable.device_microwave_bind
                    else
                        R.drawable.group_microwave_bind
                }
                if (device.isGroup) {
                    groupItems.add(item)
                } else {
                    deviceItems.add(item)
                }
            }
            // Recorded even when the entry got no row, so the third pass can still name it as a
            // target.
            deviceMap[device.databaseIndex] = device
        }

        bindItems.addAll(groupItems)
        bindItems.addAll(deviceItems)

        // attach the bound devices to each listed item
        for (currentItem in bindItems) {
            // Third pass: each row's own bind records supply its targets.
            val bindPairList = database.getBindDeviceList(currentItem.deviceIndex, currentItem.gatewayIndex)

            for (pair in bindPairList) {
                val channel = pair.channel

                if (channel and 0xff < 0xF0) {
                    try {
                        // Each of the four index slots is looked up in deviceMap. Unknown indexes
                        // are skipped, and found targets are appended in slot order. A row with
                        // several records can therefore collect more than four targets, but
                        // bindViewHolder shows only the first four.
                        val dev = deviceMap[pair.bindDatabaseIndex1]
                        if (dev != null) {
                            currentItem.addBindTarget(dev)
                        }
                        val dev2 = deviceMap[pair.bindDatabaseIndex2]
                        if (dev2 != null) {
                            currentItem.addBindTarget(dev2)
                        }
                        val dev3 = deviceMap[pair.bindDatabaseIndex3]
                        if (dev3 != null) {
                            currentItem.addBindTarget(dev3)
                        }
                        val dev4 = deviceMap[pair.bindDatabaseIndex4]
                        if (dev4 != null) {
                            currentItem.addBindTarget(dev4)
                        }
                    } catch (ex: Exception) {

                    }
                }
            }
        }
    }

    /**
     * Clears the spinner right after the base handling, so a pull never leaves the indicator
     * running.
     */
    override fun onRefresh(refreshLayout: SwipeRefreshLayout) {
        super.onRefresh(refreshLayout)
        refreshLayout.isRefreshing = false
    }

    override fun createViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        // The non-null assertion throws if the adapter passes a null parent.
        return BindViewHolder(parent!!)
    }

    override fun bindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        if (holder is BindViewHolder) {
            val item = bindItems[position]

            holder.itemImage.setImageResource(item.imageRes)
            holder.nameText.text = item.name
            // The fourth and third name fields appear only when the row has at least that many
            // targets.
            if (item.bindTargets.size >= 4) {
                holder.bindName4Text.visibility = View.VISIBLE
                holder.bindName4Text.text = item.bindTargets[3].name
            } else {
                holder.bindName4Text.visibility = View.GONE
            }
            if (item.bindTargets.size >= 3) {
                holder.bindName3Text.visibility = View.VISIBLE
                holder.bindName3Text.text = item.bindTargets[2].name
            } else {
                holder.bindName3Text.visibility = View.GONE
            }
            // The second name is hidden when it names the row's own device. For example, with row
            // index 7 and target[1] index 7 it is gone, while index 0 never counts as a self
            // match.
            if (item.bindTargets.size >= 2 && !(item.bindTargets[1].deviceIndex > 0 && item.deviceIndex == item.bindTargets[1].deviceIndex)) {
                holder.bindName2Text.visibility = View.VISIBLE
                holder.bindName2Text.text = item.bindTargets[1].name
            } else {
                holder.bindName2Text.visibility = View.GONE
            }
            if (item.bindTargets.size >= 1) {
                // For groups the first target is hidden when it is the group itself, using the
                // same rule as the second name. For devices it is always shown.
                if (item.group) {
                    if (item.bindTargets[0].deviceIndex > 0 && item.deviceIndex == item.bindTargets[0].deviceIndex) {
                        holder.bindName1Text.visibility = View.GONE
                    } else {
                        holder.bindName1Text.visibility = View.VISIBLE
                        holder.bindName1Text.text = item.bindTargets[0].name
                    }
                } else {
                    holder.bindName1Text.visibility = View.VISIBLE
                    holder.bindName1Text.text = item.bindTargets[0].name
                }
            } else {
                holder.bindName1Text.visibility = View.GONE
            }

            // Rows on a remote gateway only show a toast. Type 18 opens SceneInputActivity and
            // every other type opens BindEditActivity, both receiving the row's database index
            // under "BindDeviceDatabaseIndex".
            holder.itemView.setOnClickListener{
                if (item.gatewayRemote) {
                    this@BindListActivity.showToastByResOnUi(R.string.canNotModifyDeviceInRemoteMode)
                    return@setOnClickListener
                }
                if (item.deviceType == 18) {
                    val intent = Intent(this@BindListActivity, SceneInputActivity::class.java)
                    intent.putExtra("BindDeviceDatabaseIndex", item.deviceIndex)
                    startActivity(intent)
                } else {
                    val intent = Intent(this@BindListActivity, BindEditActivity::class.java)
                    intent.putExtra("BindDeviceDatabaseIndex", item.deviceIndex)
                    startActivity(intent)
                }
            }



        }

    }

    /**
     * Inflates item_bind_device without attaching it to parent, as RecyclerView requires, and
     * keeps the image and text views that bindViewHolder fills.
     */
    inner class BindViewHolder(parent: ViewGroup)
        : RecyclerView.ViewHolder(layoutInflater
            .inflate(R.layout.item_bind_device, parent, false)) {
        val itemImage: ImageView
        val nameText: TextView
        val bindName1Text: TextView
        val bindName2Text: TextView
        val bindName3Text: TextView
        val bindName4Text: TextView

        init {
            itemImage = itemView.findViewById(R.id.itemBindDeviceImg) as ImageView
            val nextImage = itemView.findViewById(R.id.itemBindIcon) as ImageView
            nameText = itemView.findViewById(R.id.itemBindDeviceName) as TextView
            bindName1Text = itemView.findViewById(R.id.itemBindBindDeviceName1) as TextView
            bindName2Text = itemView.findViewById(R.id.itemBindBindDeviceName2) as TextView
            bindName3Text = itemView.findViewById(R.id.itemBindBindDeviceName3) as TextView
            bindName4Text = itemView.findViewById(R.id.itemBindBindDeviceName4) as TextView

        }
    }


    /**
     * Row model filled by initData. deviceIndex starts at -1 until a device's databaseIndex is
     * copied in.
     */
    private inner class BindItem {
        internal var deviceType: Int = 0
        internal var group: Boolean = false
        internal var gatewayIndex: Int = 0
        internal var gatewayRemote: Boolean = false

        internal var deviceIndex = -1

        internal var name = ""
        internal var imageRes = R.drawable.device_unknown
        internal val bindTargets = ArrayList<BindTarget>()
        /**
         * Stores the device's index and display name at call time, so later renames show only
         * after initData runs again.
         */
        internal fun addBindTarget(deviceGroup: Device) {
            val target = BindTarget()

            target.deviceIndex = deviceGroup.databaseIndex
            target.name = deviceGroup.getDisplayName(this@BindListActivity)
            target.setFlag(deviceGroup.isGroup)
            bindTargets.add(target)
        }

    }

    /**
     * A bound target as shown in a row. deviceIndex is compared with the row's own index to hide
     * self references.
     */
    private inner class BindTarget {
        internal var deviceIndex: Int = 0
        internal var name = ""
        internal fun setFlag(flag: Boolean) {
        }
    }

    companion object {
        /**
         * Gives callers that only hold the activity access to its base class adapter.
         */
        fun getRecyclerAdapter(activity: BindListActivity): BaseRecyclerToolbarActivity.RecyclerAdapter {
            return activity.adapter
        }
    }

    /**
     * Looks each id up in findViewById once and returns the stored view afterwards. A null result
     * is stored too, but because a null get is treated as a miss, that id is searched again on the
     * next call.
     */
    override fun findViewCached(resId: Int): View? {
        if (viewCache10 == null) {
            viewCache10 = HashMap()
        }
        var ret = viewCache10!![resId]
        if (ret == null) {
            ret = this.findViewById(resId)
            viewCache10!![resId] = ret
        }
        return ret
    }

}
