package com.branotro.ilightsinv2.base

import com.branotro.ilightsinv2.dialog.LightControlPanel2
import com.branotro.ilightsinv2.view.FixIOSSwitch

internal class TwoWaySwitchToggleListener(private val panel: LightControlPanel2) :
    FixIOSSwitch.OnCheckChangeListener {
    override fun onCheckChanged(b1: Boolean, b2: Boolean) {
        // Passes a tap (b2) on, both flags unchanged and in the same order. A state the code sets
        // (a device report, a bar that switches its channel on) is only shown: passed on, it would
        // send the channel again, and the device's report of it would set the switch again.
        if (b2) panel.onTwoWaySwitchChanged(b1, b2)
    }
}
