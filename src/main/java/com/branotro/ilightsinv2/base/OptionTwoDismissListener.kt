/*
 * Reports the fixed value 2 to the ValueListener's onValue, then cancels the dialog so its
 * listeners run afterwards.
 */
package com.branotro.ilightsinv2.base

import android.app.Dialog
import android.view.View
import com.branotro.ilightsinv2.dialog.ValueListener

internal class OptionTwoDismissListener(private val callback: ValueListener,
                               private val dialog: Dialog)
    : View.OnClickListener {

    override fun onClick(view: View?) {
        callback.onValue(2)
        dialog.cancel()
    }
}
