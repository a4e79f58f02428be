/*
 * On cancel, reports the stored dialog to the callback twice in sequence, first onDialogOpened and
 * then onDialogClosed, ignoring the interface argument.
 */
package com.branotro.ilightsinv2.base

import android.app.Dialog
import android.content.DialogInterface
import com.branotro.ilightsinv2.dialog.DialogCallback

internal class DialogCancelListener2(private val callback: DialogCallback,
                           private val dialog: Dialog)
    : DialogInterface.OnCancelListener {

    override fun onCancel(dialogInterface: DialogInterface?) {
        callback.onDialogOpened(dialog)
        callback.onDialogClosed(dialog)
    }
}
