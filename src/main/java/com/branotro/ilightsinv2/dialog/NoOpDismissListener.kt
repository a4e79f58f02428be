/*
 * A dismiss listener that ignores every dismissal; DeviceParamsDialog installs it on its dialog.
 */
package com.branotro.ilightsinv2.dialog

import android.content.DialogInterface

internal object NoOpDismissListener : DialogInterface.OnDismissListener {
    override fun onDismiss(dialogInterface: DialogInterface?) {}
}
