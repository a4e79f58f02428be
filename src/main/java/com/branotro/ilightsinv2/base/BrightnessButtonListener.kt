/*
 * Button handler that has the panel act on the brightness seek bar through onSeekStart, then
 * refreshes the percent label from the bar's progress.
 */
package com.branotro.ilightsinv2.base

import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.branotro.ilightsinv2.dialog.LightControlPanel
import com.branotro.ilightsinv2.util.ByteUtils

internal class BrightnessButtonListener(private val panel: LightControlPanel,
                               private val brightnessSeekBar: SeekBar,
                               private val brightnessText: TextView)
    : View.OnClickListener {

    override fun onClick(view: View?) {
        this.panel.onSeekStart(this.brightnessSeekBar)
        // Progress is read after the panel call, so the label shows whatever value the panel left
        // on the bar; narrowing to Byte keeps 0 to 127 unchanged.
        this.brightnessText.text = ByteUtils.toPercentString(this.brightnessSeekBar.progress.toByte())
    }
}
