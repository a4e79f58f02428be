/*
 * Forwards each check change of its switch, both flags intact, to the three-switch dialog's
 * onSwitchSaved.
 */
package com.branotro.ilightsinv2.base

import com.branotro.ilightsinv2.dialog.ThreeSwitchDialog
import com.branotro.ilightsinv2.view.FixIOSSwitch

internal class ModeSwitchListener(private val panel: ThreeSwitchDialog)
    : FixIOSSwitch.OnCheckChangeListener {

    override fun onCheckChanged(checked: Boolean, flag: Boolean) {
        panel.onSwitchSaved(checked, flag)
    }
}
