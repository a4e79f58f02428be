package com.branotro.ilightsinv2.activity

import com.branotro.ilightsinv2.g.message.SceneDevice
import com.branotro.ilightsinv2.view.FixIOSSwitch

/**
 * Writes on/off into sceneState only when the switch differs from its last state (at first the
 * state when the listener was made). Repeated events with the same value do nothing.
 */
class SwitchStateListener(private var wasChecked: Boolean, private val item: SceneDevice.SceneDeviceDetail) : FixIOSSwitch.OnCheckChangeListener {
    override fun onCheckChanged(checked: Boolean, flag: Boolean) {
        if (checked != wasChecked) {
            wasChecked = checked
            if (checked) {
                val sceneState = item.sceneState
                // Turning on also stores the item's timeNum in byte 2.
                sceneState[1] = 1
                sceneState[2] = item.timeNum
            } else {
                item.sceneState[1] = 0
            }
        }
    }
}
