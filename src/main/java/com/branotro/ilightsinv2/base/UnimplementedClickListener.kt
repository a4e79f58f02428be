/*
 * Click handler that hands control entirely to the lifecycle's onStart, with no call on the stored
 * dialog after it.
 */
package com.branotro.ilightsinv2.base

import android.app.Dialog
import android.view.View
import com.branotro.ilightsinv2.dialog.DialogLifecycle

internal class UnimplementedClickListener(private val lifecycle: DialogLifecycle,
                                          private val dialog: Dialog)
    : View.OnClickListener {

    override fun onClick(view: View?) {
        // onStart() never returns normally
        lifecycle.onStart()
    }
}
