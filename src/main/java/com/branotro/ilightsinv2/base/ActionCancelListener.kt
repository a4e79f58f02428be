/*
 * On click, calls the lifecycle's onReset and then cancels the dialog, so onReset runs before any
 * cancel or dismiss listener on that dialog.
 */
package com.branotro.ilightsinv2.base

import android.app.Dialog
import android.view.View
import com.branotro.ilightsinv2.dialog.PanelLifecycle

internal class ActionCancelListener(private val lifecycle: PanelLifecycle,
                                    private val dialog: Dialog)
    : View.OnClickListener {

    override fun onClick(view: View?) {
        lifecycle.onReset()
        dialog.cancel()
    }
}
