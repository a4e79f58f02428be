/*
 * Holds a checkbox that subclasses assign later, plus an onClose hook that does nothing by
 * default.
 */
package com.branotro.ilightsinv2.dialog

import android.widget.CheckBox

abstract class NeverShowTipsBase {
    lateinit var neverShowTipsCheckBox: CheckBox

    open fun onClose() {}
}
