/*
 * When the dialog is cancelled, hands the dialog stored at construction to the panel's
 * onDialogShown. The DialogInterface argument is ignored.
 */
package com.branotro.ilightsinv2.base

import android.app.Dialog
import android.content.DialogInterface
import com.branotro.ilightsinv2.dialog.LightControlPanel2

internal class DialogCancelSingleListener(
    private val panel: LightControlPanel2,
    private val dialog: Dialog
) : DialogInterface.OnCancelListener {
    override fun onCancel(dialogInterface: DialogInterface?) {
        panel.onDialogShown(dialog)
    }
}
