/*
 * Lets the user tick devices and groups for a timer's start or end action and returns them as a
 * map. onCreate reads the mode, the limit and any earlier pick from the intent, then lists the
 * sorted devices. The adapter toggles entries in chosen, keyed by TimerDevice id, and Save returns
 * chosen under return_id. Each bind builds a fresh TimerDevice through entryOf, so the stored
 * entry is the one made when its row was last bound.
 */
package com.branotro.ilightsinv2.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.base.BaseToolbarActivity
import com.branotro.ilightsinv2.device.Device
import com.branotro.ilightsinv2.device.Timer2
import com.branotro.ilightsinv2.util.DeviceSorter
import com.branotro.ilightsinv2.viewholder.DividerDecoration

/**
 * Picks a timer's start (diverType 7) or end (diverType 8) devices and groups of the local
 * gateways, at most "UpperLimit" a gateway. A start device is switched on (level 254), an end
 * device off; byte 0 = 1 marks the entry as set. The chosen TimerStartMap goes back under return_id.
 */
class TimerPickDeviceActivity : BaseToolbarActivity() {
    private val devices = ArrayList<Device>()
    /**
     * Keyed by TimerDevice id. Entries passed in from an earlier pick are kept as they were, not
     * rebuilt.
     */
    private val chosen = HashMap<Long, Timer2.TimerDevice>()
    /**
     * Per-gateway cap, 20 when the extra is absent.
     */
    private var upperLimit = 20
    private var isStart = true

    override fun getLayoutResId(): Int = R.layout.activity_device_select

    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any diverType other than 7, including 8, means end devices.
        isStart = intent.getIntExtra("diverType", 7) == 7
        upperLimit = intent.getIntExtra("UpperLimit", 20)
        (intent.getSerializableExtra(return_id) as HashMap<Long, Timer2.TimerDevice>?)?.let { chosen.putAll(it) }
        setTitle(if (isStart) R.string.timerEditStartDevices else R.string.timerEditEndDevices)
        // The list is sorted once here, and the rows keep this order.
        val sorter = DeviceSorter.forDevices(manager2.getDevicesAndGroups(true, true, 0, true))
        sorter.sortDevices()
        devices.addAll(sorter.devices)
        // The shared layout's hide-added and choose-all controls are not used on this screen.
        findViewById<View>(R.id.deviceSelectHideAddedDevice).visibility = View.GONE
        findViewById<View>(R.id.deviceSelectChooseAll).visibility = View.GONE
        val list = findViewById<RecyclerView>(R.id.deviceSelectRecyclerView)
        list.layoutManager = LinearLayoutManager(this)
        list.addItemDecoration(DividerDecoration(this))
        list.adapter = PickAdapter()
        showCount()
        findViewById<Button>(R.id.deviceSelectSaveButton).setOnClickListener {
            // Returns the whole map, even when it is empty; RESULT_OK is set on every save.
            setResult(RESULT_OK, Intent().putExtra(return_id, chosen))
            finish()
        }
    }

    private fun showCount() {
        findViewById<TextView>(R.id.deviceSelectedNumber).text = chosen.size.toString()
    }

    private fun entryOf(device: Device): Timer2.TimerDevice {
        val entry = Timer2.TimerDevice(device.deviceAddress, device.endPoint, device.databaseIndex, device.gatewayDatabaseIndex,
            device.getDisplayName(this), device.displayImageID, device.deviceType, device.factoryID, device.firmwareID, true)
        // Only a start entry whose level byte is still 0 is raised to 254. End entries, and start
        // entries that already have a level, keep their value.
        if (isStart && entry.state[1].toInt() == 0) entry.state[1] = 254.toByte()
        return entry
    }

    private class PickHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image: ImageView = itemView.findViewById(R.id.itemDeviceSelectImage)
        val name: TextView = itemView.findViewById(R.id.itemDeviceSelectName)
        val checkBox: CheckBox = itemView.findViewById(R.id.itemDeviceSelectCheckBox)
    }

    private inner class PickAdapter : RecyclerView.Adapter<PickHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            PickHolder(layoutInflater.inflate(R.layout.item_device_selecte, parent, false))

        override fun getItemCount() = devices.size

        override fun onBindViewHolder(holder: PickHolder, position: Int) {
            val entry = entryOf(devices[position])
            holder.name.text = entry.name
            holder.image.setImageResource(entry.ImageId)
            holder.checkBox.isClickable = false
            holder.checkBox.isChecked = chosen.containsKey(entry.id)
            holder.itemView.setOnClickListener {
                // When remove returns null the entry was not ticked, so this tap adds it;
                // otherwise the tap has just unticked it.
                if (chosen.remove(entry.id) == null) {
                    // The cap counts entries of the same gateway only. Example: with limit 20 and
                    // 20 ticked from gateway A, another A device is refused with a toast, while a
                    // gateway B device is still added.
                    if (chosen.values.count { it.gatewayDatabaseIndex == entry.gatewayDatabaseIndex } >= upperLimit) {
                        showToastByResOnUi(R.string.timerDeviceSelectedOver20Devicenew)
                        return@setOnClickListener
                    }
                    chosen[entry.id] = entry
                }
                // Only this row and the counter are refreshed, not the whole list.
                holder.checkBox.isChecked = chosen.containsKey(entry.id)
                showCount()
            }
        }
    }

    companion object {
        const val return_id = "TimerStartMap"
    }
}
