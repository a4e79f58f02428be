/*
 * On click, reports the fixed value 2 through onProgress and then cancels the stored dialog, so
 * the value arrives before cancel handling.
 */
package com.branotro.ilightsinv2.base

import android.app.Dialog
import android.view.View
import com.branotro.ilightsinv2.dialog.ValueCallback

internal class DialogValue2ClickListener(
    private val callback: ValueCallback,
    private val dialog: Dialog
) : View.OnClickListener {
    override fun onClick(view: View?) {
        callback.onProgress(2)
        dialog.cancel()
    }
}
