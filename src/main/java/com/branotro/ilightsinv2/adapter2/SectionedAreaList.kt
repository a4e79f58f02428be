/*
 * Turns an ordered set of checkable section headers and their items into one flat list that a
 * RecyclerView shows through SectionedAdapter. Callers add sections and then call refresh. The
 * adapter's check and expand callbacks set a flag and refresh again.
 */
package com.branotro.ilightsinv2.adapter2

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.branotro.ilightsinv2.device.AreaInfo
import java.util.ArrayList
import java.util.LinkedHashMap

class SectionedAreaList(context: Context, private val mRecyclerView: RecyclerView, private val expandable: Boolean) : ItemCheckListener, DeviceCheckListener {
    /**
     * Keeps insertion order, so sections show in the order they were added. Re-adding a key
     * replaces its items but keeps its place.
     */
    private val sections = LinkedHashMap<SelectableItem, ArrayList<Checkable>>()
    /**
     * The adapter holds this same list, so it is rebuilt in place rather than replaced.
     */
    private val flatItems = ArrayList<Any>()
    private val adapter: SectionedAdapter

    init {
        mRecyclerView.layoutManager = LinearLayoutManager(context)
        adapter = SectionedAdapter(expandable, context, flatItems, this, this)
        mRecyclerView.adapter = adapter
    }

    /**
     * An unchecked section adds only its header. Example: one checked section with two areas, one
     * of them expanded with three devices, gives six rows.
     */
    private fun rebuildItems() {
        flatItems.clear()
        for ((key, value) in sections) {
            flatItems.add(key)
            if (key.isChecked) {
                for (item in value) {
                    flatItems.add(item)
                    if (item is AreaInfo && (item as AreaInfo).isExpanded) {
                        flatItems.addAll(item.areaDeviceList)
                    }
                }
            }
        }
    }

    /**
     * Takes effect only at the next refresh.
     */
    fun addSection(section: SelectableItem, data: ArrayList<Checkable>) {
        sections[section] = data
    }

    fun refresh() {
        rebuildItems()
        adapter.notifyDataSetChanged()
    }

    override fun onDeviceChecked(area: AreaInfo, expanded: Boolean) {
        // Calls are ignored while the RecyclerView is laying out, because changing its data then
        // is not allowed.
        if (!mRecyclerView.isComputingLayout) {
            area.isExpanded = expanded
            refresh()
        }
    }

    override fun onItemChecked(section: SelectableItem, expanded: Boolean) {
        if (!mRecyclerView.isComputingLayout) {
            section.isChecked = expanded
            refresh()
        }
    }
}
