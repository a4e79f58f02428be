/*
 * Shows the devices found by a scan, built from a set of database indexes in the
 * "DeviceScanResult" extra, each looked up through database and kept in displayList. The base
 * class's recycler reads displayList through getItemCount and bindViewHolder, so initViews must
 * fill it before rows are bound. Tapping a row opens DeviceEditActivity with that device, and the
 * head button starts a new scan and closes this screen. EventBus delete and update events are
 * matched to rows by MAC address, change displayList in place, and then refresh the list through
 * the object initToolbar returns.
 */
package com.branotro.ilightsinv2.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.base.BaseRecyclerToolbarActivity
import com.branotro.ilightsinv2.device.Device
import com.branotro.ilightsinv2.message.DeviceScanDeleteEvent
import com.branotro.ilightsinv2.message.DeviceScanUpdateEvent
import com.branotro.ilightsinv2.util.ByteBuffers
import com.branotro.ilightsinv2.viewholder.DeviceHolder
import java.util.Arrays
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DeviceScanResultActivity : BaseRecyclerToolbarActivity() {
    /**
     * Rows in display order; filled by initViews and later changed by both event handlers.
     */
    private val displayList = ArrayList<Device>()
    /**
     * Returned by headViewId; setupRecyclerView looks up headDeviceKeepSearch, so this layout has
     * to contain that button.
     */
    private var layoutId = R.layout.layout_head_white
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupHeadView()
        setupRecyclerView()
    }

    private fun setupHeadView() {
        setTitle(R.string.Scan_Result)
    }

    private fun setupRecyclerView() {
        findViewById<Button>(R.id.headDeviceKeepSearch).setText(R.string.Keep_Searching)
        findViewById<Button>(R.id.headDeviceKeepSearch).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // finish removes this result screen from the back stack once the new scan screen
                // starts.
                startActivityOf(DeviceScanActivity::class.java)
                finish()
            }
        })
    }


    public override fun initViews() {
        // Only a HashSet extra is read; no extra, or another type, leaves the list empty. Indexes
        // that database does not resolve to a device are skipped.
        if (intent.hasExtra("DeviceScanResult")) {
            val obj = intent.getSerializableExtra("DeviceScanResult")
            if(obj is HashSet<*>){
                for(index in obj){
                    val device = database.getDeviceByIndex(index as Int)
                    device?.let {
                        displayList.add(it)
                    }
                }
            }
        }


    }

    override fun initData() {}

    override fun getItemCount(): Int {
        return displayList.size
    }

    override val headViewId: Int
        get() = layoutId

    override fun createViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        return DeviceHolder(this, parent)
    }

    override fun bindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        val deviceHolder = holder as DeviceHolder
        val device = displayList[position]
        deviceHolder.iconView.setImageResource(device.deviceDisplayImageID)
        deviceHolder.titleView.text = device.getDisplayName(this)
        deviceHolder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent =
                    Intent(this@DeviceScanResultActivity, DeviceEditActivity::class.java)
                // setNum changes the same object held in displayList before it is attached to the
                // intent.
                device.setNum(ByteBuffers.twoBytes)
                intent.putExtra("diverType", 0)
                intent.putExtra("Device", device)
                startActivity(intent)
            }
        })
    }


    override fun getItemViewType(position: Int): Int {
        // A single view type, so every row is a DeviceHolder.
        return 0
    }


    /**
     * Removes every row whose MAC matches, not just the first. The iterator is used so removal
     * during the walk does not throw. The event may be posted on another thread, so it is handled
     * on the UI thread, where the adapter reads the list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeviceScanDeleteEvent(event: DeviceScanDeleteEvent) {
        val deleteDevice = event.device
        val iterator = displayList.iterator()
        while (iterator.hasNext()) {
            val device = iterator.next()
            // Arrays.equals compares the MAC bytes; == would only match the same array instance.
            if (Arrays.equals(device.macAddress, deleteDevice.macAddress)) {
                iterator.remove()
            }
        }
        runOnUiThread(object : Runnable {
            override fun run() {
                initToolbar().notifyDataSetChanged()
            }
        })
    }

    /**
     * No thread mode is given, so EventBus delivers on the posting thread; displayList is changed
     * there and only the refresh is moved to the UI thread.
     */
    @Subscribe
    fun onDeviceScanUpdateEvent(event: DeviceScanUpdateEvent) {
        val device = event.device
        // Every row with a matching MAC is updated, and only these five fields are copied; the MAC
        // and every other field keep their old values.
        for (d in displayList) {
            if (Arrays.equals(d.macAddress, device.macAddress)) {
                d.deviceName = device.deviceName
                d.deviceAddress = device.deviceAddress
                d.deviceVersion = device.deviceVersion
                d.profileID = device.profileID
                d.deviceID = device.deviceID
            }
        }
        // The whole list is refreshed because the updated rows are not tracked by position.
        runOnUiThread(object : Runnable {
            override fun run() {
                initToolbar().notifyDataSetChanged()
            }
        })
    }


}
