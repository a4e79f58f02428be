/*
 * Color picker listener that only paints the preview circle for early changes and forwards later
 * ones to the panel, gated by a counter shared by reference with other code.
 */
package com.branotro.ilightsinv2.base

import com.branotro.ilightsinv2.dialog.LightControlPanel
import com.branotro.ilightsinv2.view.ColorCircleView
import com.branotro.ilightsinv2.view.ColorPickerView
import kotlin.jvm.internal.Ref

internal class ColorCircleChangeListener(private val counter: Ref.IntRef,
                                private val panel: LightControlPanel,
                                private val circle: ColorCircleView,
                          private val picker: ColorPickerView)
    : ColorPickerView.ColorChangeListener {

    override fun onColorChanged(color: Int) {
        // A counter of 0 or 1 means recolor the circle and count up; if it starts at 0, the first
        // two changes only recolor and the third onward reaches the panel with the picker's RGB.
        if (counter.element>1) {
            val colorRGB = picker.colorRGB
            this.panel.onColorCircleChanged(this.circle, color, colorRGB, this.picker)
        } else {
            this.circle.circleColor = color
            counter.element++
        }
    }
}
