/*
 * Lists every gateway stored in the database, sorted with NameComparator(4), and labels each row
 * with a status taken from the live gateway connections held by manager2. loadGateways rebuilds
 * gatewayList and loginStatusMap together, and the adapter reads both, matching rows to statuses
 * by the spaced-hex string of each gateway's MAC bytes. Every subscribed event reloads both
 * collections and then installs a fresh adapter, so the list is always rebuilt rather than
 * patched. Tapping a row opens GatewayEditActivity with the gateway passed as the "Gateway" extra.
 */
package com.branotro.ilightsinv2.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.base.BaseToolbarActivity
import com.branotro.ilightsinv2.device.GatewayConfig
import com.branotro.ilightsinv2.message.GatewayHolder
import com.branotro.ilightsinv2.message.GatewayMessage
import com.branotro.ilightsinv2.message.OTACC2538UpdateRequestEvent
import com.branotro.ilightsinv2.message.UpdateGatewayListEvent
import com.branotro.ilightsinv2.util.ByteUtils
import com.branotro.ilightsinv2.util.DeviceSorter.NameComparator
import com.branotro.ilightsinv2.viewholder.DeviceHolder
import java.util.Collections
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class GatewayListActivity : BaseToolbarActivity() {
    private lateinit var gatewayListAdapter: GatewayListAdapter
    /**
     * Elements are declared nullable, but only non-null configs from the database are added, which
     * is what the !! in onBindViewHolder relies on.
     */
    private val gatewayList: ArrayList<GatewayConfig?> = ArrayList<GatewayConfig?>()
    /**
     * Maps a MAC hex string to 0 (stored only), 1 (connected, not remote) or 2 (remote); every
     * stored gateway gets a key, while connection entries with no stored match add keys that no
     * row reads.
     */
    private val loginStatusMap: HashMap<String?, Int?> = HashMap<String?, Int?>()

    override fun getLayoutResId(): Int {
        return R.layout.activity_gateway_list
    }

    private fun setupTitle() {
        setTitle(R.string.gateway_list)
    }

    private fun loadGateways() {
        gatewayList.clear()
        loginStatusMap.clear()

        val allStoredGateways: MutableList<GatewayConfig> = database.getAllGateways()
        Collections.sort(allStoredGateways, NameComparator(4))
        for (gatewayConfig in allStoredGateways) {
            // Both loops must build the key the same way, because the second loop overwrites the 0
            // written here; a stored gateway with a local connection ends at 1, and one with a
            // remote connection ends at 2.
            val index: String = ByteUtils.bytesToSpacedHex(gatewayConfig.macAddress)
            loginStatusMap.put(index, 0)
            gatewayList.add(gatewayConfig)
        }
        // Runs after the stored loop so that live connection state overrides the default 0.
        for (gatewayConnection in manager2.allGateways) {
            val index: String = ByteUtils.bytesToSpacedHex(gatewayConnection.macAddressBytes)

            if (!gatewayConnection.isRemote) loginStatusMap.put(index, 1)
            else loginStatusMap.put(index, 2)
        }
    }

    private fun setupRecyclerView() {
        // A new adapter is created on every call, and setAdapter replaces the previous one, so all
        // rows rebind from the reloaded lists.
        gatewayListAdapter = GatewayListAdapter()
        val gatewayListRecyclerView = findViewById<RecyclerView>(R.id.gatewayListRecyclerView)
        gatewayListRecyclerView.setLayoutManager(LinearLayoutManager(this))
        gatewayListRecyclerView.setAdapter(gatewayListAdapter)
        gatewayListAdapter.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupTitle()
        // Must run before setupRecyclerView so the first adapter already sees populated lists.
        loadGateways()
        setupRecyclerView()
    }

    override fun onDestroy() {
        super.onDestroy()

        gatewayList.clear()
        loginStatusMap.clear()
    }

    private inner class GatewayListAdapter() : RecyclerView.Adapter<DeviceHolder>() {
        override fun getItemCount(): Int {
            return gatewayList.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceHolder {
            return DeviceHolder(this@GatewayListActivity, parent)
        }

        override fun onBindViewHolder(holder: DeviceHolder, position: Int) {
            // The position is always within range because getItemCount returns gatewayList.size.
            val item: GatewayConfig = gatewayList.get(position)!!
            holder.iconView.setImageResource(R.drawable.ic_gateway_item)
            // gatewayName is a byte array; it is decoded as UTF-8 and passed through
            // ByteUtils.trimNul before display.
            holder.titleView.setText(ByteUtils.trimNul(String(item.gatewayName, Charsets.UTF_8)))
            holder.arrowView.setVisibility(View.VISIBLE)
            holder.clickLayout.setVisibility(View.VISIBLE)
            holder.valueText.setVisibility(View.VISIBLE)

            val loginStatus: Int? = loginStatusMap[ByteUtils.bytesToSpacedHex(item.macAddress)]
            // Every row built by loadGateways has a map entry, so a null status would only come
            // from a MAC whose key was never stored.
            if (loginStatus != null) {
                when (loginStatus) {
                    0 -> {
                        holder.valueText.setText(getString(R.string.all_off))
                    }

                    1 -> {
                        holder.valueText.setText(getString(R.string.login_lan))
                    }

                    else -> {
                        holder.valueText.setText(getString(R.string.login_server))
                    }
                }

                // For status 1 or 2 the bottom row appears, and its subtitle is the number of
                // devices the database returns for this gateway's databaseIndex; status 0 hides
                // it.
                if (loginStatus != 0) {
                    holder.bottomLayout.setVisibility(View.VISIBLE)
                    holder.subtitleView.setText(
                        database.getDevicesWithEndpoint(item.databaseIndex).size.toString()
                    )
                } else {
                    holder.bottomLayout.setVisibility(View.GONE)
                }

                // Set on every bind because holders are recycled; the lambda captures this row's
                // item, not the holder's position.
                holder.itemView.setOnClickListener {
                    val intent = Intent(this@GatewayListActivity, GatewayEditActivity::class.java)
                    intent.putExtra("Gateway", item)
                    startActivity(intent)
                }
            }

            // Applied on every bind whatever the status, so recycled holders never keep the root's
            // background or clickability.
            holder.rootLayout.setBackground(null)
            holder.rootLayout.setClickable(false)
            holder.rootLayout.setFocusable(false)
        }
    }

    override fun handleCommand(command: String) {
        super.handleCommand(command)
        // Only "Logout" is handled here: it closes the list, and every other command goes only to
        // the superclass.
        when (command) {
            "Logout" -> finish()
        }
    }

    /**
     * All four subscribers run on the main thread and do the same full reload and adapter swap,
     * ignoring the event payload.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginGetNetworkGatewayResultEvent(event: GatewayMessage) {
        logDebug("收到了网关更信息信息")
        loadGateways()
        setupRecyclerView()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNotifyGatewayUpdate(gatewayHolder: GatewayHolder) {
        loadGateways()
        setupRecyclerView()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onOTACC2538UpdateRequestEvent(responseCC2538Update: OTACC2538UpdateRequestEvent) {
        loadGateways()
        setupRecyclerView()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateGatewayListEvent(event: UpdateGatewayListEvent) {
        loadGateways()
        setupRecyclerView()
    }
}
