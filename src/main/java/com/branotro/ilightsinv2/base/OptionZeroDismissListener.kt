/*
 * Click handler for one fixed choice: reports the value 0 to the listener's onValue, then cancels
 * the dialog.
 */
package com.branotro.ilightsinv2.base

import android.app.Dialog
import android.view.View
import com.branotro.ilightsinv2.dialog.ValueListener

internal class OptionZeroDismissListener(private val callback: ValueListener,
                                private val dialog: Dialog)
    : View.OnClickListener {

    override fun onClick(view: View?) {
        callback.onValue(0)
        dialog.cancel()
    }
}
