/*
 * On click, calls the lifecycle's onStop and then cancels the stored dialog, so the stop runs
 * before cancel handling.
 */
package com.branotro.ilightsinv2.base

import android.app.Dialog
import android.view.View
import com.branotro.ilightsinv2.dialog.DialogLifecycle

internal class DialogStopClickListener(
    private val lifecycle: DialogLifecycle,
    private val dialog: Dialog
) : View.OnClickListener {
    override fun onClick(view: View?) {
        lifecycle.onStop()
        dialog.cancel()
    }
}
