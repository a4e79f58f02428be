/*
 * Abstract callback that subclasses implement to receive integer progress updates.
 */
package com.branotro.ilightsinv2.dialog

abstract class ValueCallback {
    abstract fun onProgress(progress: Int)
}
