/*
 * Forwards every click on the view it is attached to as one onPositive call on the callback.
 */
package com.branotro.ilightsinv2.base

import android.view.View
import com.branotro.ilightsinv2.dialog.DialogCallback

internal class PositiveClickListener(
    private val callback: DialogCallback
) : View.OnClickListener {
    override fun onClick(view: View?) {
        callback.onPositive()
    }
}
