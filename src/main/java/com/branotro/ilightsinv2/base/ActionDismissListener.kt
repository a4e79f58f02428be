/*
 * On click, calls the lifecycle's onOpen first and then cancels the dialog, which in turn fires
 * whatever cancel and dismiss listeners the dialog has.
 */
package com.branotro.ilightsinv2.base

import android.app.Dialog
import android.view.View
import com.branotro.ilightsinv2.dialog.PanelLifecycle

internal class ActionDismissListener(private val lifecycle: PanelLifecycle,
                                     private val dialog: Dialog)
    : View.OnClickListener {

    override fun onClick(view: View?) {
        lifecycle.onOpen()
        dialog.cancel()
    }
}
