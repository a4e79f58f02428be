/*
 * iOS-style toggle drawn directly on a canvas. The click listener set in the constructor toggles
 * with fromUser true, and setCheck sets the state with fromUser false. Both paths store the value,
 * redraw and notify the listener.
 */
package com.branotro.ilightsinv2.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * iOS-style toggle: a rounded track, green when checked and grey when not, with a white knob on the
 * side of its state. A tap flips it.
 */
public class FixIOSSwitch extends View {
    private static final int ON_COLOR = Color.parseColor("#4CD964");
    private static final int OFF_COLOR = Color.parseColor("#C8C8C8");

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private boolean checked = false;
    private OnCheckChangeListener listener;

    /**
     * fromUser is true for a tap and false when the code sets the state.
     */
    public interface OnCheckChangeListener {
        void onCheckChanged(boolean checked, boolean fromUser);
    }

    public FixIOSSwitch(Context context) {
        this(context, null);
    }

    public FixIOSSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A later setOnClickListener call on this view replaces this listener and stops the
        // toggling.
        setOnClickListener(v -> setChecked(!checked, true));
    }

    public void setOnCheckChangeListener(OnCheckChangeListener listener) {
        this.listener = listener;
    }

    public void setCheck(boolean checked) {
        setChecked(checked, false);
    }

    /**
     * The listener fires even when the value is unchanged, so calling setCheck(true) twice reports
     * twice.
     */
    private void setChecked(boolean checked, boolean fromUser) {
        this.checked = checked;
        invalidate();
        if (listener != null) {
            listener.onCheckChanged(checked, fromUser);
        }
    }

    public boolean isCheck() {
        return checked;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float height = getHeight();
        float radius = height / 2;
        track.set(0, 0, getWidth(), height);
        paint.setColor(checked ? ON_COLOR : OFF_COLOR);
        canvas.drawRoundRect(track, radius, radius, paint);
        paint.setColor(Color.WHITE);
        // Example: width 100 and height 40 put the knob centre at 80 when checked and at 20
        // otherwise. The knob radius of 17 leaves a 3 px rim of track.
        float knobX = checked ? getWidth() - radius : radius;
        canvas.drawCircle(knobX, radius, radius - 3, paint);
    }
}
