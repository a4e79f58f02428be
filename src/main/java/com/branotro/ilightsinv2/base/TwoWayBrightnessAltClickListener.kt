/*
 * On click, hands the bar to the panel's onThreeWayReleased, then shows its progress as a percent
 * string. Progress passes through toByte, so it is kept unchanged only within 0..127.
 */
package com.branotro.ilightsinv2.base

import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.branotro.ilightsinv2.dialog.LightControlPanel2
import com.branotro.ilightsinv2.util.ByteUtils

internal class TwoWayBrightnessAltClickListener(
    private val panel: LightControlPanel2,
    private val seekBar: SeekBar,
    private val valueText: TextView
) : View.OnClickListener {
    override fun onClick(view: View?) {
        panel.onThreeWayReleased(seekBar)
        valueText.text = ByteUtils.toPercentString(seekBar.progress.toByte())
    }
}
