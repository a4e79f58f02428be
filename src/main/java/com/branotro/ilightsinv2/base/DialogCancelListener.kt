/*
 * When the dialog is cancelled, calls the three-switch dialog's onDialogCreated and then
 * saveSwitchStates. Both get the dialog stored at construction, not the interface the framework
 * passes.
 */
package com.branotro.ilightsinv2.base

import android.app.Dialog
import android.content.DialogInterface
import com.branotro.ilightsinv2.dialog.ThreeSwitchDialog

internal class DialogCancelListener(
    private val threeSwitchDialog: ThreeSwitchDialog,
    private val dialog: Dialog
) : DialogInterface.OnCancelListener {
    override fun onCancel(dialogInterface: DialogInterface?) {
        threeSwitchDialog.onDialogCreated(dialog)
        threeSwitchDialog.saveSwitchStates(dialog)
    }
}
