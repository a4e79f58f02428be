package com.branotro.ilightsinv2.activity

import android.app.Dialog
import android.view.View

/**
 * Cancels the given dialog when clicked.
 */
internal class AreaDialogCancelListener(private val dialog: Dialog) :
    View.OnClickListener {
    /**
     * Cancel rather than dismiss, so any cancel listener on the dialog also runs.
     */
    override fun onClick(v: View) {
        dialog.cancel()
    }
}
