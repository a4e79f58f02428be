/*
 * Runnable that redraws every row of the given adapter when run.
 */
package com.branotro.ilightsinv2.activity

import androidx.recyclerview.widget.RecyclerView

class SceneNotifyDataRunnable(private val adapter: RecyclerView.Adapter<*>) : Runnable {
    override fun run() {
        adapter.notifyDataSetChanged()
    }
}
