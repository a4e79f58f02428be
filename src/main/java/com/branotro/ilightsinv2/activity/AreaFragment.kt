package com.branotro.ilightsinv2.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.base.BaseListFragment
import com.branotro.ilightsinv2.device.AreaInfo
import com.branotro.ilightsinv2.message.PositionSpecB
import com.branotro.ilightsinv2.message.PositionSpecMessage
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Home list of the areas (AreaInfoTable) of the logged-in gateways; pulling it down synchronises
 * the gateways' data.
 */
class AreaFragment : BaseListFragment() {
    private val areas = ArrayList<AreaInfo>()

    val mainActivity: MainActivity
        get() = activity as MainActivity

    override val isSwipeRefreshEnabled: Boolean
        get() = true

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = view.findViewById<RecyclerView>(R.id.fragmentRecyclerView)
        list.layoutManager = LinearLayoutManager(mainActivity)
        list.adapter = AreaAdapter()
        reload()
    }

    override fun onRefresh(view: SwipeRefreshLayout) {
        mainActivity.syncGateways { if (getView() != null) setRefreshing(false) }
    }

    private fun reload() {
        if (view == null) return
        areas.clear()
        areas.addAll(manager.getAreas())
        requireView().findViewById<RecyclerView>(R.id.fragmentRecyclerView).adapter?.notifyDataSetChanged()
        if (areas.isEmpty()) showHint(getString(R.string.tipsForArea)) { } else showContent()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAreasChanged(event: PositionSpecB) {
        reload()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDataRestored(event: PositionSpecMessage) {
        reload()
    }

    private class AreaHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.areaIconTitle)
    }

    private inner class AreaAdapter : RecyclerView.Adapter<AreaHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            AreaHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_area, parent, false))

        override fun getItemCount() = areas.size

        override fun onBindViewHolder(holder: AreaHolder, position: Int) {
            holder.title.text = areas[position].getDisplayName(mainActivity)
        }
    }
}
