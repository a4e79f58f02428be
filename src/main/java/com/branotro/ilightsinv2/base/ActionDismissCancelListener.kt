/*
 * On click, tells the event listener onStart and then cancels the dialog, so the callback runs
 * before any cancel or dismiss listener the dialog carries.
 */
package com.branotro.ilightsinv2.base

import android.app.Dialog
import android.view.View
import com.branotro.ilightsinv2.dialog.PanelEventListener

internal class ActionDismissCancelListener(private val callback: PanelEventListener,
                                  private val dialog: Dialog)
    : View.OnClickListener {

    override fun onClick(view: View?) {
        callback.onStart()
        dialog.cancel()
    }
}
