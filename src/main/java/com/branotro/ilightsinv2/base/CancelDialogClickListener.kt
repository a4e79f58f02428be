/*
 * On click, reports 0 to the callback's onProgress and then cancels the dialog, in that order.
 */
package com.branotro.ilightsinv2.base

import android.app.Dialog
import android.view.View
import com.branotro.ilightsinv2.dialog.ValueCallback

internal class CancelDialogClickListener(
    private val callback: ValueCallback,
    private val dialog: Dialog,
) : View.OnClickListener {
    override fun onClick(view: View) {
        callback.onProgress(0)
        dialog.cancel()
    }
}
