package com.branotro.ilightsinv2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Circle showing the picked colour beside the light panel's picker; the panel takes it as a view.
 */
public class ColorCircleView extends View {
    public ColorCircleView(Context context) {
        this(context, null);
    }

    public ColorCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
