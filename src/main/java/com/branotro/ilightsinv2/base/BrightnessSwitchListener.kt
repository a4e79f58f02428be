/*
 * Passes each check change of its switch, both flags unchanged, straight to the panel's
 * onSwitchStateChanged.
 */
package com.branotro.ilightsinv2.base

import com.branotro.ilightsinv2.dialog.LightControlPanel
import com.branotro.ilightsinv2.view.FixIOSSwitch

internal class BrightnessSwitchListener(private val panel: LightControlPanel)
    : FixIOSSwitch.OnCheckChangeListener {

    override fun onCheckChanged(checked: Boolean, flag: Boolean) {
        panel.onSwitchStateChanged(checked, flag)
    }
}
