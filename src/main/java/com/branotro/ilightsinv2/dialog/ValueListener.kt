/*
 * Listener with an optional no-op hook for receiving integer values.
 */
package com.branotro.ilightsinv2.dialog

abstract class ValueListener {
    open fun onValue(value: Int) {}
}
