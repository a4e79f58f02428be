/*
 * Holds three switches, sets each from a state byte in initSwitches, and reports all three through
 * onThreeSwitchesChanged when saveSwitchStates runs.
 */
package com.branotro.ilightsinv2.dialog

import android.app.Dialog
import com.branotro.ilightsinv2.view.FixIOSSwitch

abstract class ThreeSwitchDialog {
    lateinit var fixedIOSSwitch1: FixIOSSwitch
    lateinit var fixedIOSSwitch2: FixIOSSwitch
    lateinit var fixedIOSSwitch3: FixIOSSwitch

    open fun onSwitchesChanged(state1: Boolean, state2: Boolean) {

    }

    open fun onThreeSwitchesChanged(state1: Boolean, state2: Boolean, state3: Boolean) {

    }

    open fun onSwitchSaved(state1: Boolean, state2: Boolean) {

    }

    open fun onSwitchDismissed(state1: Boolean, state2: Boolean) {

    }

    open fun onReset() {

    }

    /**
     * Any nonzero byte shows its switch as checked, e.g. 2 checks it; the default 0 leaves all
     * three off.
     */
    open val state1: Byte = 0

    open val state2: Byte = 0

    open val state3: Byte = 0

    fun onDialogCreated(dialog: Dialog) {

    }

    open fun saveSwitchStates(dialog: Dialog) {
        // Needs initSwitches first, since the three switch fields are lateinit; only the
        // three-argument callback is called here.
        val s1 = fixedIOSSwitch1.isCheck()
        val s2 = fixedIOSSwitch2.isCheck()
        onThreeSwitchesChanged(s1, s2, fixedIOSSwitch3.isCheck())
    }

    fun initSwitches(title: String, fixIOSSwitch1: FixIOSSwitch, fixIOSSwitch2: FixIOSSwitch, fixIOSSwitch3: FixIOSSwitch) {
        this.fixedIOSSwitch1 = fixIOSSwitch1
        this.fixedIOSSwitch2 = fixIOSSwitch2
        this.fixedIOSSwitch3 = fixIOSSwitch3

        // The state getters are read once here, so later changes to them do not move the switches.
        setSwitchStates(state1, state2, state3)
    }

    private fun setSwitchStates(val1: Byte, val2: Byte, val3: Byte) {
        fixedIOSSwitch1.setCheck(val1 != 0.toByte())
        fixedIOSSwitch2.setCheck(val2 != 0.toByte())
        fixedIOSSwitch3.setCheck(val3 != 0.toByte())
    }
}
