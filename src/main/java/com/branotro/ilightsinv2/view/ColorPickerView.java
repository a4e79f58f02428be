package com.branotro.ilightsinv2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Colour picker of the light panel; the panel only places its picker (setPickerPosition), which
 * is kept until the colour wheel joins the build with the lights screens.
 */
public class ColorPickerView extends View {
    private int pickerX, pickerY;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPickerPosition(int x, int y) {
        pickerX = x;
        pickerY = y;
        invalidate();
    }
}
