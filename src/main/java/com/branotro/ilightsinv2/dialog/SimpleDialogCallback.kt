/*
 * Callback receiving three confirmed strings with their dialog; the creation hook is optional.
 */
package com.branotro.ilightsinv2.dialog

import android.app.Dialog

abstract class SimpleDialogCallback {
    abstract fun onConfirm(first: String, second: String, third: String, dialog: Dialog)
    open fun onDialogCreated(dialog: Dialog) {}
}
