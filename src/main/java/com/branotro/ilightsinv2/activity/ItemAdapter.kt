/*
 * Base for the device screen's adapters; keeps the rows in items, in display order.
 */
package com.branotro.ilightsinv2.activity

/**
 * Rows of one list screen: its items in order; a row is redrawn by position.
 */
abstract class ItemAdapter<T>(val activity: AreaDeviceListActivity, viewType: Int) : BaseDeviceHolderAdapter() {
    val items = ArrayList<T>()

    override fun getItemCount(): Int = items.size

    fun refreshItem(position: Int) {
        // Negative positions, such as -1 from indexOf, are ignored.
        if (position >= 0) notifyItemChanged(position)
    }
}
