package com.branotro.ilightsinv2.activity

import androidx.recyclerview.widget.RecyclerView

/**
 * Posts a full data-changed notification for the adapter.
 */
class SceneNotifyDataRunnable(private val adapter: RecyclerView.g<*>) : Runnable {
    override fun run() {
        adapter.c()
    }
}
