/*
 * Shared base for the scene and timer tabs. Subclasses supply the layout ids, the edit screen, the
 * loader and the adapter. This class wires the list, the add button and pull-to-refresh, and
 * reloads the data. reload refills items from load() and redraws, so the adapter from
 * createAdapter must read items to see the data.
 */
package com.branotro.ilightsinv2.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.base.BaseListFragment
import com.branotro.ilightsinv2.message.SceneTimerListUpdateEvent
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * A home list of records read through GatewayManager (the scene and timer tabs): pulling it down
 * synchronises the gateways, its add button opens the edit screen for a new record, and it
 * reloads on SceneTimerListUpdateEvent, which the replies post once the tables changed.
 */
abstract class HomeListFragment<T> : BaseListFragment() {
    /**
     * Only reload fills this list, and the subclass adapters read it by position.
     */
    protected val items = ArrayList<T>()

    val mainActivity: MainActivity
        get() = activity as MainActivity

    override val isSwipeRefreshEnabled: Boolean
        get() = true

    /** The add button's id and the screen it opens (diverType 1). */
    abstract val addButtonId: Int
    abstract val editScreen: Class<*>
    /** The hint shown while the list is empty. */
    abstract val emptyHintId: Int
    /**
     * Called on the main thread from reload, both when the view is made and on every
     * SceneTimerListUpdateEvent.
     */
    abstract fun load(): List<T>
    abstract fun createAdapter(): RecyclerView.Adapter<*>

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = view.findViewById<RecyclerView>(R.id.fragmentRecyclerView)
        list.layoutManager = LinearLayoutManager(mainActivity)
        list.adapter = createAdapter()
        view.findViewById<View>(addButtonId).setOnClickListener {
            startActivity(Intent(mainActivity, editScreen).putExtra("diverType", 1))
        }
        reload()
    }

    override fun onRefresh(view: SwipeRefreshLayout) {
        // The tab may be gone before syncing ends, so the spinner is stopped only while the view
        // exists.
        mainActivity.syncGateways { if (getView() != null) setRefreshing(false) }
    }

    private fun reload() {
        // Guards against events that arrive with no view, where requireView would throw.
        if (view == null) return
        items.clear()
        items.addAll(load())
        requireView().findViewById<RecyclerView>(R.id.fragmentRecyclerView).adapter?.notifyDataSetChanged()
        if (items.isEmpty()) showHint(getString(emptyHintId)) { } else showContent()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRecordsChanged(event: SceneTimerListUpdateEvent) {
        reload()
    }
}
