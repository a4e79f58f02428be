/*
 * Shows the gateways' areas as a list, each row with its saved picture or a plain icon. reload
 * copies manager.getAreas() into the areas list that AreaAdapter reads by position, then shows
 * either the list or an empty hint. It runs when the view is made and again on AreaListUpdateEvent
 * or DataRestoredEvent. A row tap goes to the device screen. The row's control icon and a long
 * press both build the same dialog in areaDialog. Deletion reaches the gateways only through
 * deleteArea, after the confirm panel closes.
 */
package com.branotro.ilightsinv2.activity

import android.app.AlertDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.base.BaseListFragment
import com.branotro.ilightsinv2.command2.ModeSettingPacket
import com.branotro.ilightsinv2.connection.GatewayManager
import com.branotro.ilightsinv2.data.DatabaseHelper
import com.branotro.ilightsinv2.device.AreaInfo
import com.branotro.ilightsinv2.dialog.PanelLifecycle
import com.branotro.ilightsinv2.message.AreaListUpdateEvent
import com.branotro.ilightsinv2.message.DataRestoredEvent
import com.branotro.ilightsinv2.util.ImageFileUtils
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Home list of the areas (AreaInfoTable) of the logged-in gateways; pulling it down synchronises
 * the gateways' data. The add button opens AreaEditActivity; a row opens the members of the area's
 * groups, its light icon the area's light panel (AreaApplyClickListener), a long press edit and delete.
 */
class AreaFragment : BaseListFragment() {
    /**
     * The fragment owns this list and shares it with AreaAdapter. reload clears and refills this
     * same list, so the adapter, which keeps no copy, always sees the latest rows.
     */
    private val areas = ArrayList<AreaInfo>()

    /**
     * The host is cast on each read, so this throws when the fragment is detached or hosted by
     * another activity. Every use here comes from a view callback while the fragment is attached.
     */
    val mainActivity: MainActivity
        get() = activity as MainActivity

    val gatewayManager: GatewayManager
        get() = manager

    val database: DatabaseHelper
        get() = mDatabaseHelper

    override val layoutId: Int
        get() = R.layout.fragment_area

    override val isSwipeRefreshEnabled: Boolean
        get() = true

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = view.findViewById<RecyclerView>(R.id.fragmentRecyclerView)
        list.layoutManager = LinearLayoutManager(mainActivity)
        list.adapter = AreaAdapter()
        // diverType 1 opens the edit screen for a new area. The edit path in areaDialog passes 0
        // together with the area.
        view.findViewById<View>(R.id.areaAddButton).setOnClickListener {
            startActivity(Intent(mainActivity, AreaEditActivity::class.java).putExtra("diverType", 1))
        }
        reload()
    }

    override fun onRefresh(view: SwipeRefreshLayout) {
        // Another tab may replace this fragment before the sync ends, so the spinner is stopped
        // only while the view still exists.
        mainActivity.syncGateways { if (getView() != null) setRefreshing(false) }
    }

    private fun reload() {
        // Events can arrive before onViewCreated or after the view is destroyed. Without this
        // guard, requireView below would throw.
        if (view == null) return
        areas.clear()
        areas.addAll(manager.getAreas())
        requireView().findViewById<RecyclerView>(R.id.fragmentRecyclerView).adapter?.notifyDataSetChanged()
        // The hint gets an empty action, so tapping it does nothing.
        if (areas.isEmpty()) showHint(getString(R.string.tipsForArea)) { } else showContent()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAreasChanged(event: AreaListUpdateEvent) {
        reload()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDataRestored(event: DataRestoredEvent) {
        reload()
    }

    /** The area's devices (AreaDeviceListActivity); a group's members open from its row there. */
    private fun openDevices(area: AreaInfo) {
        startActivity(Intent(mainActivity, AreaDeviceListActivity::class.java).putExtra("Area", area))
    }

    /** The area's actions: light panel, edit, delete and cancel; showMenu shows them, else the panel opens at once. */
    private fun areaDialog(area: AreaInfo, showMenu: Boolean) {
        // Each call makes a fresh dialog, and every button captures this area and this dialog, so
        // nothing carries over between rows.
        val view = mainActivity.inflateLayout(R.layout.dialog_area)
        val dialog = AlertDialog.Builder(mainActivity).setView(view).create()
        view.findViewById<View>(R.id.areaDialogControl).setOnClickListener(AreaApplyClickListener(this, area, dialog))
        view.findViewById<View>(R.id.areaDialogEdit).setOnClickListener {
            dialog.cancel()
            startActivity(Intent(mainActivity, AreaEditActivity::class.java).putExtra("diverType", 0).putExtra("Area", area))
        }
        view.findViewById<View>(R.id.areaDialogDelete).setOnClickListener {
            dialog.cancel()
            mainActivity.postConfirm(getString(R.string.areaDeleteConfirm, area.getDisplayName(mainActivity)), object : PanelLifecycle() {
                override fun onClose() = deleteArea(area)
            })
        }
        view.findViewById<View>(R.id.areaDialogCancel).setOnClickListener(AreaDialogCancelListener(dialog))
        // With showMenu false the dialog is never shown; the control button's click runs directly,
        // as if it were chosen from the menu. The row's control icon passes false, and a long
        // press passes true.
        if (showMenu) dialog.show() else view.findViewById<View>(R.id.areaDialogControl).performClick()
    }

    /** ModeSettingPacket (delete area) to each local gateway holding the area; the replies clear the tables. */
    private fun deleteArea(area: AreaInfo) {
        // Several gateways may hold an area of the same name. Each copy carries its own gateway
        // index and area number, and the packet uses that copy's number rather than the row's.
        for (gatewayArea in manager.getAreasByName(area.areaName, true)) {
            // A gateway with no connection is skipped without notice, so its copy of the area
            // stays.
            val connection = manager.getGatewayByIndex(gatewayArea.gatewayDatabaseIndex) ?: continue
            connection.sendPacket(ModeSettingPacket.FACTORY.createDeleteArea(connection, gatewayArea.areaNum))
        }
    }

    private class AreaHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.areaIconTitle)
        val image: ImageView = itemView.findViewById(R.id.areaIconImage)
        val control: ImageView = itemView.findViewById(R.id.areaToggleButton)
    }

    private inner class AreaAdapter : RecyclerView.Adapter<AreaHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            AreaHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_area, parent, false))

        override fun getItemCount() = areas.size

        override fun onBindViewHolder(holder: AreaHolder, position: Int) {
            val area = areas[position]
            holder.title.text = area.getDisplayName(mainActivity)
            // The picture AreaEditActivity saved under the area's name, else the plain icon.
            val picture = ImageFileUtils.getPictureFile(mainActivity, "AreaImage", area.getDisplayName())
            // decodeFile gives null for a file it cannot read. A missing or undecodable picture
            // therefore falls back to the plain icon.
            val bitmap = if (picture != null && picture.exists()) BitmapFactory.decodeFile(picture.path) else null
            if (bitmap != null) holder.image.setImageBitmap(bitmap) else holder.image.setImageResource(R.drawable.area_icon)
            holder.control.setImageResource(R.drawable.ic_area_control)
            // All listeners are replaced on every bind, so a recycled holder never acts on the
            // area it showed before.
            holder.control.setOnClickListener { areaDialog(area, false) }
            holder.itemView.setOnClickListener { openDevices(area) }
            holder.itemView.setOnLongClickListener {
                areaDialog(area, true)
                // Returning true consumes the long press, so the row's tap listener does not also
                // open the devices.
                true
            }
        }
    }
}
