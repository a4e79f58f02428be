/*
 * Runnable that redraws only the row at the position fixed at construction.
 */
package com.branotro.ilightsinv2.activity

import androidx.recyclerview.widget.RecyclerView

class SceneNotifyItemRunnable(private val adapter: RecyclerView.Adapter<*>, private val position: Int) : Runnable {

    override fun run() {
        adapter.notifyItemChanged(position)
    }
}
