/*
 * On click, calls the listener's onStart and then cancels the stored dialog, so the start runs
 * before any cancel handling.
 */
package com.branotro.ilightsinv2.base

import android.app.Dialog
import android.view.View
import com.branotro.ilightsinv2.dialog.PanelEventListener

internal class DialogStartClickListener(
    private val listener: PanelEventListener,
    private val dialog: Dialog
) : View.OnClickListener {
    override fun onClick(view: View?) {
        listener.onStart()
        dialog.cancel()
    }
}
