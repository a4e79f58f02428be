/*
 * Base for a linear progress dialog: initView binds the views, resets the bar to zero with the
 * given max, and then calls onViewReady. Each progress update dismisses the dialog once isComplete
 * holds, which by default means the bar has reached max.
 */
package com.branotro.ilightsinv2.dialog

import android.app.Dialog
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.branotro.ilightsinv2.R

abstract class ProgressDialogBase {
    protected lateinit var dialog: Dialog
    private lateinit var cancelTextView: TextView
    private lateinit var titleTextView: TextView
    protected lateinit var progressBar: ProgressBar
    private lateinit var hintTextView: TextView

    open fun onViewReady() {}

    open fun onCancel(v: Boolean) {
        try {
            // Any exception from dismiss, including an unset dialog, is swallowed.
            dialog.dismiss()
        } catch (_: Exception) {

        }
    }

    open fun onDismiss2() {}

    fun initView(title: String, view: View, dialog: Dialog, max: Int) {
        this.dialog = dialog

        titleTextView = view.findViewById(R.id.dialogGroupEditTitle)
        progressBar = view.findViewById(R.id.dialogGroupEditProgressBar)
        hintTextView = view.findViewById(R.id.dialogGroupEditHintText)
        val hintText1 = view.findViewById<TextView>(R.id.dialogGroupEditSecondHintText)
        cancelTextView = view.findViewById(R.id.dialogGroupEditCancel)

        titleTextView.text = title

        // onDismiss2 runs however the dialog closes, whether by cancel, completion or any other
        // dismiss.
        dialog.setOnDismissListener { onDismiss2() }

        cancelTextView.setOnClickListener { onCancel(true) }

        progressBar.progress = 0
        progressBar.max = max
        onViewReady()
    }

    fun setHint(text: String) {
        hintTextView.text = text
    }

    fun setProgress(progress: Int) {
        progressBar.progress = progress
        // ProgressBar clamps progress to max, so with max 10 a call with 12 sets 10 and dismisses;
        // with max 0 any call dismisses at once.
        if (isComplete()) {
            dismissDialog()
        }
    }

    fun setProgressWithHint(progress: Int, hint: String) {
        progressBar.progress = progress
        hintTextView.text = hint
        if (isComplete()) {
            dismissDialog()
        }
    }

    open fun isComplete(): Boolean {
        return progressBar.progress == progressBar.max
    }

    open fun dismissDialog() {
        dialog.dismiss()
    }
}
