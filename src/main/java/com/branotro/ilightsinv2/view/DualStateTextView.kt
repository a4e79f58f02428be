/*
 * A non-clickable TextView showing one of two states through its text color. setState applies
 * color[0] for off or color[1] for on and records the state. setColorArray replaces the pair
 * without repainting, so call setState afterwards to show the new colors.
 */
package com.branotro.ilightsinv2.view

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.branotro.ilightsinv2.R

@Suppress("PrivatePropertyName")
class DualStateTextView : TextView {
    var state: Int = States.off
        private set

    /**
     * Index 0 is the off color and index 1 is the on color.
     */
    var color: Array<Int> = arrayOf(
        ContextCompat.getColor(context, R.color.darkGray),
        ContextCompat.getColor(context, R.color.white)
    )
        private set

    constructor(context: Context) : super(context) {
        this.isClickable = false
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        this.isClickable = false
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        this.isClickable = false
    }

    fun setColorArray(colorArray: Array<Int>) {
        // setState reads only indices 0 and 1, so exactly two entries are required.
        if (colorArray.size != 2) throw ColorArraySizeException("颜色数组大小错误")

        this.color = colorArray
    }

    fun setState(state: Int) {
        when (state) {
            States.on -> setTextColor(color[1])
            States.off -> setTextColor(color[0])
            else -> throw UnknownStateException("STATE状态未知")
        }

        // An unknown state throws before reaching this line, so the previous state is kept.
        this.state = state
    }

    object States {
        val off = 0
        val on: Int = 1
    }

    inner class ColorArraySizeException(message: String) : RuntimeException(message)
    inner class UnknownStateException(message: String) : RuntimeException(message)
}
