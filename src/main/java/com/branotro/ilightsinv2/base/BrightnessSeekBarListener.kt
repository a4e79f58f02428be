/*
 * One listener serves both the brightness and the color seek bar, picking the branch by which bar
 * fired the event and forwarding to the panel. Brightness changes also rewrite the percent label,
 * while color changes produce two panel calls in a fixed order. A seek bar other than these two
 * falls through every when and is ignored.
 */
package com.branotro.ilightsinv2.base

import android.widget.SeekBar
import android.widget.TextView
import com.branotro.ilightsinv2.dialog.LightControlPanel
import com.branotro.ilightsinv2.util.ByteUtils

class BrightnessSeekBarListener(private val brightnessSeekBar: SeekBar,
                                private val panel: LightControlPanel,
                                private val brightnessText: TextView,
                                private val colorSeekBar: SeekBar)
    : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Bars are matched against the two given at construction, and the when has no else branch.
        when (seekBar) {
            this.brightnessSeekBar -> {
                this.panel.onSeekProgressChanged(seekBar, progress, fromUser)
                this.brightnessText.text = ByteUtils.toPercentString(progress.toByte())
            }
            this.colorSeekBar -> {
                // onSeekProgressSet runs before onSeekProgress for each color change, and neither
                // branch here touches the text label.
                this.panel.onSeekProgressSet(seekBar, progress, fromUser)
                this.panel.onSeekProgress(seekBar, progress)
            }
        }
    }

    /**
     * Touch start and stop go to separate hooks per bar, so the panel can tell a brightness drag
     * from a color drag.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar) {
        when (seekBar) {
            brightnessSeekBar -> this.panel.onSeekCommitStart(seekBar)
            colorSeekBar -> this.panel.onColorSeekStart(seekBar)
        }
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        when (seekBar) {
            brightnessSeekBar -> this.panel.onSeekCommitEnd(seekBar)
            colorSeekBar -> this.panel.onColorSeekEnd(seekBar)
        }
    }
}
