/*
 * Confirm button for a password change form that collects the old, new and repeated passwords and
 * passes them, with the dialog, to the callback.
 */
package com.branotro.ilightsinv2.base

import android.app.Dialog
import android.view.View
import android.widget.EditText
import com.branotro.ilightsinv2.dialog.SimpleDialogCallback

internal class PasswordChangeListener(private val callback: SimpleDialogCallback,
                                 private val oldPassword: EditText,
                                 private val newPassword: EditText,
                                 private val newPasswordAgain: EditText,
                                 private val dialog: Dialog)
    : View.OnClickListener {

    override fun onClick(view: View?) {
        // Each field is trimmed of surrounding whitespace; the dialog is not closed here, only
        // handed to onConfirm along with the three strings.
        val op = oldPassword.text.toString().trim()
        val np = newPassword.text.toString().trim()
        val npa = newPasswordAgain.text.toString().trim()
        callback.onConfirm(op, np, npa, dialog)
    }
}
