/*
 * A text span whose click calls the lifecycle's onFinish, whichever widget was clicked.
 */
package com.branotro.ilightsinv2.base

import android.text.style.ClickableSpan
import android.view.View
import com.branotro.ilightsinv2.dialog.DialogLifecycle

class LinkClickableSpan(private val lifecycle: DialogLifecycle) : ClickableSpan() {
    override fun onClick(widget: View) {
        lifecycle.onFinish()
    }
}
