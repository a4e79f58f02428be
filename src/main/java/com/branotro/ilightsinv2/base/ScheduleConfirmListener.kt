/*
 * On click, signals the range listener's onStart, with no values passed, and then cancels the
 * dialog.
 */
package com.branotro.ilightsinv2.base

import android.app.Dialog
import android.view.View
import com.branotro.ilightsinv2.dialog.RangeListener

internal class ScheduleConfirmListener(private val callback: RangeListener,
                              private val dialog: Dialog)
    : View.OnClickListener {

    override fun onClick(view: View?) {
        callback.onStart()
        dialog.cancel()
    }
}
