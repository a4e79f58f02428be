/*
 * onSizeChanged builds the wheel's shader for the current size. pick turns a point into a fully
 * bright HSV colour, stores the point, redraws and notifies the listener. Touches and
 * setPickerPosition both go through pick, and onDraw paints the wheel plus a ring marker at the
 * stored point.
 */
package com.branotro.ilightsinv2.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour wheel of the light panel: hue by angle, saturation by distance from the centre. A touch
 * (or setPickerPosition) moves the picker and reports the colour under it.
 */
public class ColorPickerView extends View {
    public interface ColorChangeListener {
        void onColorChanged(int color);
    }

    private final Paint wheel = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint marker = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Point selectedPoint = new Point();
    private int color = Color.WHITE;
    private ColorChangeListener listener;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        marker.setStyle(Paint.Style.STROKE);
        marker.setStrokeWidth(4);
    }

    public void setColorChangeListener(ColorChangeListener listener) {
        this.listener = listener;
    }

    public Point getSelectedPoint() {
        return selectedPoint;
    }

    /** The picked colour as {red, green, blue}, 0..255 each. */
    public int[] getColorRGB() {
        return new int[]{Color.red(color), Color.green(color), Color.blue(color)};
    }

    public void setPickerPosition(int x, int y) {
        pick(x, y);
    }

    private void pick(float x, float y) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // The floor of 1 avoids dividing by zero before layout, when the size is still 0.
        float radius = Math.max(1f, Math.min(cx, cy));
        double dx = x - cx, dy = y - cy;
        // With radius 100, a touch 50 px from the centre gives 0.5, and one 150 px away is clamped
        // to 1.
        double distance = Math.min(1.0, Math.hypot(dx, dy) / radius);
        // atan2 gives -180 to 180 degrees, and adding 360 modulo 360 maps that to 0 to 360. Right
        // of the centre is hue 0, and straight below is 90 because screen y grows downward.
        float hue = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
        // The raw point is kept even outside the wheel, although the saturation is clamped.
        selectedPoint.set((int) x, (int) y);
        color = Color.HSVToColor(new float[]{hue, (float) distance, 1f});
        invalidate();
        if (listener != null) listener.onColorChanged(color);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        pick(event.getX(), event.getY());
        // Returning true keeps the move and up events of the gesture coming, and each one picks
        // again.
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float cx = w / 2f, cy = h / 2f, radius = Math.max(1f, Math.min(cx, cy));
        int[] hues = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};
        // SRC_OVER lays the radial gradient over the sweep: opaque white at the centre, fading to
        // transparent at the radius, which matches pick's saturation.
        wheel.setShader(new android.graphics.ComposeShader(new SweepGradient(cx, cy, hues, null),
                new RadialGradient(cx, cy, radius, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP),
                android.graphics.PorterDuff.Mode.SRC_OVER));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        canvas.drawCircle(cx, cy, Math.min(cx, cy), wheel);
        // The marker sits at (0, 0) until the first pick.
        canvas.drawCircle(selectedPoint.x, selectedPoint.y, 12, marker);
    }
}
