/*
 * Lifecycle hooks: start and stop are optional, finish must be implemented.
 */
package com.branotro.ilightsinv2.dialog

abstract class DialogLifecycle {
    open fun onStart() {}
    open fun onStop() {}
    abstract fun onFinish()
}
