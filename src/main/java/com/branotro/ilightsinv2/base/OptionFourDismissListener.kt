/*
 * Sends the fixed value 4 through the ValueCallback's onProgress, not onValue, and then cancels
 * the dialog after the callback returns.
 */
package com.branotro.ilightsinv2.base

import android.app.Dialog
import android.view.View
import com.branotro.ilightsinv2.dialog.ValueCallback

internal class OptionFourDismissListener(private val callback: ValueCallback,
                                private val dialog: Dialog)
    : View.OnClickListener {

    override fun onClick(view: View?) {
        callback.onProgress(4)
        dialog.cancel()
    }
}
