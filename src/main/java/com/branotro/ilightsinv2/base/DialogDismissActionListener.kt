/*
 * On click, hands the dialog to onDialogCreated and then dismisses it; dismiss instead of cancel
 * means the dialog's cancel listener does not fire.
 */
package com.branotro.ilightsinv2.base

import android.app.Dialog
import android.view.View
import com.branotro.ilightsinv2.dialog.SimpleDialogCallback

internal class DialogDismissActionListener(private val callback: SimpleDialogCallback,
                                  private val dialog: Dialog)
    : View.OnClickListener {

    override fun onClick(view: View?) {
        callback.onDialogCreated(dialog)
        dialog.dismiss()
    }
}
