/*
 * Edits which lights or groups a scene panel drives. onCreate loads the panel and its gateway from
 * the intent, fills targets with the gateway's sorted devices of the allowed types, and pre-ticks
 * those already bound. The adapter then toggles entries in chosen. Save and Clear both go through
 * send, which always fills four channel slots, padding the unused ones, and then finish the
 * screen. The activity and its adapter share targets and chosen, and the order of chosen is the
 * channel order.
 */
package com.branotro.ilightsinv2.activity

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.base.BaseToolbarActivity
import com.branotro.ilightsinv2.command.SetChannelAddressesCommand
import com.branotro.ilightsinv2.command.ValuePacket
import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.device.Device
import com.branotro.ilightsinv2.util.ByteBuffers
import com.branotro.ilightsinv2.util.DeviceSorter
import com.branotro.ilightsinv2.viewholder.DeviceHolder
import com.branotro.ilightsinv2.viewholder.DividerDecoration

/**
 * Six-scene touch panel (type 18, extra BindDeviceDatabaseIndex): up to four lights or groups of
 * its gateway, one per channel in the order ticked. Save sends them with SetChannelAddressesCommand;
 * Clear sends the empty set and the scene clear (value 63), as DeviceEditActivity clears bindings.
 */
class SceneInputActivity : BaseToolbarActivity() {
    /**
     * Candidate rows: the gateway's devices of type 1, 2 or 10, in DeviceSorter order.
     */
    private val targets = ArrayList<Device>()
    /**
     * Ticked entries in tick order, where index i becomes channel i in send. Entries are the same
     * Device objects held in targets, so contains and remove match rows by identity of the loaded
     * objects.
     */
    private val chosen = ArrayList<Device>()
    private lateinit var panel: Device
    private lateinit var connection: GatewayConnection

    override fun getLayoutResId(): Int = R.layout.activity_scene_input

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.text_bind_edit_component)
        // Without the extra the index is -1. The screen only carries on when both the device and
        // its gateway are found.
        val device = database.getDeviceByIndex(intent.getIntExtra("BindDeviceDatabaseIndex", -1))
        val gateway = device?.let { manager2.getGatewayByIndex(it.gatewayDatabaseIndex) }
        if (device == null || gateway == null) {
            showToastByResOnUi(R.string.text_g_device_not_connect)
            finish()
            return
        }
        panel = device
        connection = gateway
        DeviceSorter.forDevices(database.getDevicesByGateway(gateway.gatewayDatabaseIndex)).sortDevices().devices
            .filterTo(targets) { it.deviceType == 1 || it.deviceType == 2 || it.deviceType == 10 }
        // Each stored bind row names up to four indexes. An index with no matching target (another
        // type or another gateway) is skipped, so chosen only holds rows the list can show.
        database.getBindDeviceList(panel.databaseIndex, gateway.gatewayDatabaseIndex).forEach { bind ->
            listOf(bind.bindDatabaseIndex1, bind.bindDatabaseIndex2, bind.bindDatabaseIndex3, bind.bindDatabaseIndex4)
                .forEach { index -> targets.firstOrNull { it.databaseIndex == index }?.let { chosen.add(it) } }
        }
        val list = findViewById<RecyclerView>(R.id.sceneInputRecyclerView)
        list.layoutManager = LinearLayoutManager(this)
        list.addItemDecoration(DividerDecoration(this))
        list.adapter = TargetAdapter()
        // Save sends the ticked order and closes without waiting for any reply.
        findViewById<Button>(R.id.sceneInputSave).setOnClickListener { send(chosen); finish() }
        findViewById<Button>(R.id.sceneInputClear).setOnClickListener {
            send(ArrayList())
            // After the empty channel set, a one-byte value 63 goes to the panel's own address and
            // endpoint as the scene clear.
            connection.sendPacket(ValuePacket.create(connection, panel.deviceAddress, panel.endPoint,
                byteArrayOf(63.toByte()), 1).setIsNoCommandOrder(panel.deviceAddress))
            finish()
        }
    }

    private fun send(channels: List<Device>) {
        // Slots past the chosen count get ByteBuffers.twoBytes as address and endpoint 0. Example:
        // two chosen devices fill slots 0 and 1, and slots 2 and 3 are padded. Clear's empty list
        // pads all four.
        val address = { i: Int -> if (i < channels.size) channels[i].deviceAddress else ByteBuffers.twoBytes }
        val endPoint = { i: Int -> if (i < channels.size) channels[i].endPoint else 0 }
        // The command always carries four address/endpoint pairs and is addressed to the panel
        // itself.
        connection.sendPacket(SetChannelAddressesCommand.FACTORY.create(connection, panel.deviceAddress, panel.endPoint,
            address(0), endPoint(0), address(1), endPoint(1), address(2), endPoint(2), address(3), endPoint(3)
        ).setIsNoCommandOrder(panel.deviceAddress))
    }

    private inner class TargetAdapter : RecyclerView.Adapter<DeviceHolder>() {
        override fun getItemCount(): Int = targets.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = DeviceHolder(this@SceneInputActivity, parent)

        override fun onBindViewHolder(holder: DeviceHolder, position: Int) {
            val device = targets[position]
            holder.checkBox.visibility = View.VISIBLE
            // The box is display only; the row's click listener does the toggling.
            holder.checkBox.isClickable = false
            holder.checkBox.isChecked = chosen.contains(device)
            holder.iconView.setImageResource(device.displayImageID)
            holder.titleView.text = device.getDisplayName(this@SceneInputActivity)
            holder.itemView.setOnClickListener {
                // A tap removes a ticked device, or appends it only while fewer than four are
                // ticked, so a fifth tap does nothing and shows no message. Removing an entry
                // shifts the later entries down one channel.
                if (!chosen.remove(device) && chosen.size < 4) chosen.add(device)
                // The whole list rebinds because tick state lives in chosen, not in the holders.
                notifyDataSetChanged()
            }
        }
    }
}
