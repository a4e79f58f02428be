package com.branotro.ilightsinv2.base

import com.branotro.ilightsinv2.dialog.LightControlPanel2
import com.branotro.ilightsinv2.view.FixIOSSwitch

internal class OneWaySwitchToggleListener(private val panel: LightControlPanel2) :
    FixIOSSwitch.OnCheckChangeListener {
    override fun onCheckChanged(b1: Boolean, b2: Boolean) {
        // Passes both switch flags on unchanged and in the same order.
        panel.onOneWaySwitchChanged(b1, b2)
    }
}
