/*
 * On click, reports the fixed value 50001 through onProgress and then cancels the stored dialog,
 * so the value arrives before cancel handling.
 */
package com.branotro.ilightsinv2.base

import android.app.Dialog
import android.view.View
import com.branotro.ilightsinv2.dialog.ValueCallback

internal class DialogValue50001ClickListener(
    private val callback: ValueCallback,
    private val dialog: Dialog
) : View.OnClickListener {
    override fun onClick(view: View?) {
        callback.onProgress(50001)
        dialog.cancel()
    }
}
