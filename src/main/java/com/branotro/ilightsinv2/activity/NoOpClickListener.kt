/*
 * Ignores every click; the companion holds one shared instance.
 */
package com.branotro.ilightsinv2.activity

import android.view.View

class NoOpClickListener : View.OnClickListener {
    override fun onClick(v: View) {}

    companion object {
        val instance = NoOpClickListener()
    }
}
