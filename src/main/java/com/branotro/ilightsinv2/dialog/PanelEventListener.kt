/*
 * Base panel event callbacks; each default does nothing, so subclasses override selectively.
 */
package com.branotro.ilightsinv2.dialog

abstract class PanelEventListener {
    open fun onStart() {}
    open fun onValueChanged(value: Int) {}
    open fun onMessage(string: String) {}
}
