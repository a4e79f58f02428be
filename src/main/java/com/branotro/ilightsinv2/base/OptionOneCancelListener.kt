/*
 * Sends the fixed value 1 through the ValueCallback's onProgress and cancels the dialog right
 * after the callback returns.
 */
package com.branotro.ilightsinv2.base

import android.app.Dialog
import android.view.View
import com.branotro.ilightsinv2.dialog.ValueCallback

internal class OptionOneCancelListener(private val callback: ValueCallback,
                              private val dialog: Dialog)
    : View.OnClickListener {

    override fun onClick(view: View?) {
        callback.onProgress(1)
        dialog.cancel()
    }
}
