/*
 * When the dialog is cancelled, calls the settings panel's onPreShow. The DialogInterface argument
 * is ignored.
 */
package com.branotro.ilightsinv2.base

import android.content.DialogInterface
import com.branotro.ilightsinv2.dialog.SettingsPanel

internal class PreShowCancelListener(
    private val settingsPanel: SettingsPanel
) : DialogInterface.OnCancelListener {
    override fun onCancel(dialogInterface: DialogInterface?) {
        settingsPanel.onPreShow()
    }
}
