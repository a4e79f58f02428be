/*
 * Draws a toggle-state icon as a vertical stem plus an open ring, both stroked in one color: the
 * configured on color, or a fixed gray when off. onSizeChanged sets the center, ring radius and
 * stem length, and onDraw shifts to the center and paints the stem, then the ring, with
 * currentColor. setOnAnimated either writes the final color at once or starts one of two 300 ms
 * decelerating animators, whose 0 to 1 progress blends between gray and the on color. Whenever
 * neither animator runs, onDraw resets currentColor from the on flag.
 */
package com.branotro.ilightsinv2.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.branotro.ilightsinv2.R;

public class SwitchView extends View {

    private static final int DEFAULT_ON_COLOR = Color.parseColor("#FFC34B");
    private static final int OFF_COLOR = Color.parseColor("#5e5e5e");

    private Paint stemPaint;
    private Paint ringPaint;
    private int onColor;
    private int currentColor;
    private float radius;
    private float stemLength;
    private float centerX;
    private float centerY;
    private float animationProgress = 0;
    private boolean on = false;
    private ValueAnimator onAnimator;
    private ValueAnimator offAnimator;
    /**
     * Mirrors on after every accepted change and is what setOnAnimated compares against; both
     * start false, so setOn(false) on a fresh view does nothing.
     */
    private boolean lastOn;

    public SwitchView(Context context) {
        this(context, null);
    }

    public SwitchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(attrs);
    }

    private void initAttributes(AttributeSet attrs) {
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.SwitchView);
        // Attribute index 0 is the on color and index 1 the stroke width, falling back to 2 dp;
        // the TypedArray is recycled once both are read.
        onColor = ta.getColor(0, DEFAULT_ON_COLOR);
        float strokeWidth = ta.getDimension(1, dpToPx(2));
        ta.recycle();

        // The first onDraw with no animation running replaces this with gray, since on starts
        // false.
        currentColor = onColor;
        stemPaint = new Paint();
        stemPaint.setStyle(Paint.Style.STROKE);
        stemPaint.setStrokeCap(Paint.Cap.ROUND);
        stemPaint.setAntiAlias(true);
        stemPaint.setColor(onColor);
        stemPaint.setStrokeWidth(strokeWidth);

        ringPaint = new Paint();
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        ringPaint.setAntiAlias(true);
        ringPaint.setColor(onColor);
        ringPaint.setStrokeWidth(strokeWidth);

        initAnimators();
    }

    private void initAnimators() {
        // animationProgress is still 0 here, so both animators are built to run from 0 to 1.
        onAnimator = ValueAnimator.ofFloat(animationProgress, 1);
        onAnimator.setDuration(300);
        onAnimator.setInterpolator(new DecelerateInterpolator());
        onAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setSwitchOnColorRate((Float) animation.getAnimatedValue());
            }
        });

        offAnimator = ValueAnimator.ofFloat(animationProgress, 1);
        offAnimator.setDuration(300);
        offAnimator.setInterpolator(new DecelerateInterpolator());
        offAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setSwitchOffColorRate((Float) animation.getAnimatedValue());
            }
        });
    }

    private void refreshColor() {
        currentColor = isOn() ? onColor : OFF_COLOR;
    }

    /**
     * Rate 0 gives onColor and 1 gives gray; invalidate schedules the redraw that shows the new
     * color.
     */
    private void setSwitchOffColorRate(float rate) {
        currentColor = blendColor(rate, onColor, OFF_COLOR);
        invalidate();
    }

    private void setSwitchOnColorRate(float rate) {
        currentColor = blendColor(rate, OFF_COLOR, onColor);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.translate(centerX, centerY);
        // Outside an animation the color is derived from the on flag alone, so the resting color
        // always matches the state.
        if (!onAnimator.isRunning() && !offAnimator.isRunning()) {
            refreshColor();
        }
        drawStem(canvas);
        drawRing(canvas);
    }

    private void drawStem(Canvas canvas) {
        stemPaint.setColor(currentColor);
        canvas.drawLine(0, 0, 0, stemLength, stemPaint);
    }

    private void drawRing(Canvas canvas) {
        ringPaint.setColor(currentColor);

        RectF rect = new RectF(-radius, -radius, radius, radius);

        // The arc starts at -60 degrees (up and right, angles grow clockwise) and sweeps 300,
        // leaving a 60 degree gap centered on the top, where the stem rises.
        canvas.drawArc(rect, -60f, 300f, false, ringPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Integer division happens before the float store: for 300x300, centerX = centerY = 150,
        // radius = 100, and h/8 = 37 gives stemLength = -113, so the stem runs from the center up
        // to y = 37.
        centerY = h / 2;
        centerX = w / 2;
        radius = Math.min(w, h) / 3;
        stemLength = -(centerY - h / 8);
    }

    public void setOn(boolean on) {
        setOnAnimated(on, false);
    }

    public void setOnAnimated(boolean on, boolean animated) {
        // A repeated value is ignored, so color is only set or animated on a real change.
        if (lastOn == on) {
            return;
        }
        this.on = on;
        this.lastOn = this.on;

        // Rate 1 yields exactly the target color in one step.
        if (!animated) {
            if (on) {
                setSwitchOnColorRate(1);
            } else {
                setSwitchOffColorRate(1);
            }
        } else if (lastOn) {
            onAnimator.setFloatValues(1);
            onAnimator.start();
        } else {
            offAnimator.setFloatValues(1);
            offAnimator.start();
        }
    }

    public boolean isOn() {
        return on;
    }

    private int dpToPx(float dp) {
        float screenPixelDensity = getContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to nearest, e.g. 2 dp at density 2.75 gives 5.5 +
        // 0.5 = 6 px.
        return (int) (dp * screenPixelDensity + 0.5f);
    }

    // Linear blend of the RGB channels; the result is always fully opaque.
    private int blendColor(float ratio, int startColor, int endColor) {
        final int startR = (startColor >> 16) & 0xff;
        final int startG = (startColor >> 8) & 0xff;
        final int startB = startColor & 0xff;

        final int endR = (endColor >> 16) & 0xff;
        final int endG = (endColor >> 8) & 0xff;
        final int endB = endColor & 0xff;

        // Each channel is start plus the truncated (end - start) * ratio; at 0.5 from gray 0x5e to
        // red 0xFF the red channel becomes 94 + (int) 80.5 = 174, and the inputs' alpha bits are
        // dropped.
        return (0xff << 24)
                | ((startR + (int) ((endR - startR) * ratio)) << 16)
                | ((startG + (int) ((endG - startG) * ratio)) << 8)
                | ((startB + (int) ((endB - startB) * ratio)));
    }
}
