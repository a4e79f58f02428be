/*
 * Base open, close and reset callbacks, each doing nothing unless overridden.
 */
package com.branotro.ilightsinv2.dialog

abstract class PanelLifecycle {
    open fun onOpen() {
    }

    open fun onClose() {
    }

    open fun onReset() {
    }
}
