/*
 * Base for a round progress dialog with a title and a cancel control; initView binds both, then
 * calls onViewReady, and setTitle2 later replaces the title text.
 */
package com.branotro.ilightsinv2.dialog

import android.app.Dialog
import android.util.Log
import android.view.View
import android.widget.TextView
import com.branotro.ilightsinv2.R

abstract class RoundProgressDialog {
    protected lateinit var dialog: Dialog
    private lateinit var cancelTextView: TextView
    private lateinit var titleTextView: TextView

    open fun onViewReady() {}

    open fun onCancel(v: Boolean) {
        try {
            // Exceptions from dismiss are ignored, including an unset dialog when initView never
            // ran.
            dialog.dismiss()
        } catch (_: Exception) {

        }
    }

    fun initView(title: String, view: View, dialog: Dialog) {
        this.dialog = dialog

        titleTextView = view.findViewById(R.id.dialogProgressRoundHint)
        cancelTextView = view.findViewById(R.id.dialogProgressRoundCancel)
        titleTextView.text = title

        cancelTextView.setOnClickListener {
            onCancel(true)
        }

        Log.d("GatewaySelectedActivity", "--------- initView ---------")
        onViewReady()
    }
    /**
     * Needs initView first, since titleTextView is lateinit.
     */
    fun setTitle2(hint: String) {
        titleTextView.text = hint
    }
}
