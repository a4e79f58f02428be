/*
 * Button handler that has the panel act on the brightness seek bar through onSeekStop, then
 * refreshes the percent label from the bar's progress.
 */
package com.branotro.ilightsinv2.base

import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.branotro.ilightsinv2.dialog.LightControlPanel
import com.branotro.ilightsinv2.util.ByteUtils

internal class BrightnessDecreaseListener(private val panel: LightControlPanel,
                                 private val brightnessSeekBar: SeekBar,
                                 private val brightnessText: TextView)
    : View.OnClickListener {

    override fun onClick(view: View?) {
        this.panel.onSeekStop(this.brightnessSeekBar)
        // Progress is read only after onSeekStop returns, so a change the panel made to the bar
        // appears in the label; narrowing to Byte keeps 0 to 127 unchanged.
        this.brightnessText.text = ByteUtils.toPercentString(this.brightnessSeekBar.progress.toByte())
    }
}
