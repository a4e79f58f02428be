/*
 * Calls the lifecycle's onClose whenever the dialog is dismissed, which includes the dismissal
 * that follows a cancel.
 */
package com.branotro.ilightsinv2.base

import android.content.DialogInterface
import com.branotro.ilightsinv2.dialog.PanelLifecycle

internal class DismissCallbackListener(private val lifecycle: PanelLifecycle)
    : DialogInterface.OnDismissListener {

    override fun onDismiss(dialogInterface: DialogInterface?) {
        lifecycle.onClose()
    }
}
