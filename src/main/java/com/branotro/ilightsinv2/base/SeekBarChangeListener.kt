/*
 * Routes the three brightness bars of one panel through a single listener. Each event is matched
 * to a bar by comparing it with the three stored bars and forwarded to a panel method. Progress
 * changes also refresh that bar's percent label. A bar matching none of the three is ignored.
 */
package com.branotro.ilightsinv2.base

import android.widget.SeekBar
import android.widget.TextView
import com.branotro.ilightsinv2.dialog.LightControlPanel2
import com.branotro.ilightsinv2.util.ByteUtils

class SeekBarChangeListener(
    private val oneWaySeekBar: SeekBar,
    private val callback: LightControlPanel2,
    private val oneWayValueText: TextView,
    private val twoWaySeekBar: SeekBar,
    private val twoWayValueText: TextView,
    private val threeWaySeekBar: SeekBar,
    private val threeWayValueText: TextView
) : SeekBar.OnSeekBarChangeListener {
    /**
     * The label is set after the callback, even when fromUser is false, and progress passes
     * through toByte, so it is exact only within 0..127. twoWaySeekBar goes to
     * onThreeWayProgressChanged and threeWaySeekBar to onTwoWayProgressChanged.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (seekBar == oneWaySeekBar) {
            callback.onOneWayProgressChanged(seekBar, progress, fromUser)
            oneWayValueText.text = ByteUtils.toPercentString(progress.toByte())
        } else if (seekBar == twoWaySeekBar) {
            callback.onThreeWayProgressChanged(seekBar, progress, fromUser)
            twoWayValueText.text = ByteUtils.toPercentString(progress.toByte())
        } else if (seekBar == threeWaySeekBar) {
            callback.onTwoWayProgressChanged(seekBar, progress, fromUser)
            threeWayValueText.text = ByteUtils.toPercentString(progress.toByte())
        }
    }

    /**
     * For the one-way, two-way and three-way bars in that order, touch start goes to
     * onOneWayTouchStart, onThreeWayTouchEnd or onTwoWayTouchStop.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar) {
        if (seekBar == oneWaySeekBar) {
            callback.onOneWayTouchStart(seekBar)
        } else if (seekBar == twoWaySeekBar) {
            callback.onThreeWayTouchEnd(seekBar)
        } else if (seekBar == threeWaySeekBar) {
            callback.onTwoWayTouchStop(seekBar)
        }
    }

    /**
     * In the same bar order, touch stop goes to onTwoWayTouchStart, onOneWayReleased or
     * onThreeWayTouchStop.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar) {
        if (seekBar == oneWaySeekBar) {
            callback.onTwoWayTouchStart(seekBar)
        } else if (seekBar == twoWaySeekBar) {
            callback.onOneWayReleased(seekBar)
        } else if (seekBar == threeWaySeekBar) {
            callback.onThreeWayTouchStop(seekBar)
        }
    }
}
