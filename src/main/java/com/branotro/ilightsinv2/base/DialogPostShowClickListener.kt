/*
 * On click, calls the settings panel's onPostShow and then cancels the stored dialog, so the panel
 * acts before cancel handling.
 */
package com.branotro.ilightsinv2.base

import android.app.Dialog
import android.view.View
import com.branotro.ilightsinv2.dialog.SettingsPanel

internal class DialogPostShowClickListener(
    private val settingsPanel: SettingsPanel,
    private val dialog: Dialog
) : View.OnClickListener {
    override fun onClick(view: View?) {
        settingsPanel.onPostShow()
        dialog.cancel()
    }
}
