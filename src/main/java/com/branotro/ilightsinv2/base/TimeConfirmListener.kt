/*
 * Confirm button that sends the current contents of a shared time string to onMessage and then
 * cancels the dialog.
 */
package com.branotro.ilightsinv2.base

import android.app.Dialog
import android.view.View
import com.branotro.ilightsinv2.dialog.PanelEventListener
import kotlin.jvm.internal.Ref

internal class TimeConfirmListener(private val callback: PanelEventListener,
                                   private val time: Ref.ObjectRef<String>,
                                   private val dialog: Dialog)
    : View.OnClickListener {

    override fun onClick(view: View?) {
        // The ref is read at click time, so the last value other code stored in it before the
        // click is what gets sent.
        callback.onMessage(time.element)
        dialog.cancel()
    }
}
