/*
 * Click handler that only calls the callback's onNegative; it neither dismisses nor cancels any
 * dialog.
 */
package com.branotro.ilightsinv2.base

import android.view.View
import com.branotro.ilightsinv2.dialog.DialogCallback

internal class ExecuteClickListener(private val callback: DialogCallback)
    : View.OnClickListener {

    override fun onClick(view: View?) {
        callback.onNegative()
    }
}
