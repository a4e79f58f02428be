/*
 * When the dialog is cancelled, calls the panel's onDialogShow and then onDialogDismiss with the
 * stored dialog, always in that order.
 */
package com.branotro.ilightsinv2.base

import android.app.Dialog
import android.content.DialogInterface
import com.branotro.ilightsinv2.dialog.LightControlPanel

internal class DialogCancelCallbackListener(private val callback: LightControlPanel,
                                            private val dialog: Dialog)
    : DialogInterface.OnCancelListener {

    override fun onCancel(dialogInterface: DialogInterface?) {
        callback.onDialogShow(dialog)
        callback.onDialogDismiss(dialog)
    }
}
