/*
 * On click, reports the fixed value 1 through onProgress and then cancels the stored dialog, the
 * same steps as DialogValue1ClickListener.
 */
package com.branotro.ilightsinv2.base

import android.app.Dialog
import android.view.View
import com.branotro.ilightsinv2.dialog.ValueCallback

internal class DialogValue1AltClickListener(
    private val callback: ValueCallback,
    private val dialog: Dialog
) : View.OnClickListener {
    override fun onClick(view: View?) {
        callback.onProgress(1)
        dialog.cancel()
    }
}
