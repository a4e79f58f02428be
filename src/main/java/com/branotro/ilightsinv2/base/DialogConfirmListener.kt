/*
 * On click, calls onClose on the tips object and then cancels the stored dialog, so onClose runs
 * before any cancel handling.
 */
package com.branotro.ilightsinv2.base

import android.app.Dialog
import android.view.View
import com.branotro.ilightsinv2.dialog.NeverShowTipsBase

internal class DialogConfirmListener(
    private val neverShowTips: NeverShowTipsBase,
    private val dialog: Dialog
) : View.OnClickListener {
    override fun onClick(view: View?) {
        neverShowTips.onClose()
        dialog.cancel()
    }
}
