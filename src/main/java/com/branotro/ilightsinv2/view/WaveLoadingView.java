/*
 * Draws a round gauge: an outlined circle, a sine wave filling the lower part of the view, and two
 * centred text lines. startAnim drives a repeating 0-to-1 animator whose value becomes the wave's
 * phase shift, and each tick redraws. The two title setters use postInvalidate, so they may be
 * called from a worker thread. The duration must be set before startAnim, because it is read only
 * when an animator is built.
 */
package com.branotro.ilightsinv2.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * The energy report's gauge (SystemReportActivity): a circle with a moving wave, the month's cost
 * as top title and its kWh as centre title. The titles may be set from any thread.
 */
public class WaveLoadingView extends View {
    private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private String topTitle = "";
    private String centerTitle = "";
    /**
     * Milliseconds for one full wave cycle. It is copied into each new animator, so changing it
     * does not alter one that is already running.
     */
    private long animDuration = 2000;
    /**
     * Phase offset in [0,1]. It is written on the animator's thread by the update listener and
     * read in onDraw.
     */
    private float shift;
    private ValueAnimator animator;

    public WaveLoadingView(Context context) {
        super(context);
    }

    public WaveLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAnimDuration(long duration) {
        animDuration = duration;
    }

    public void setTopTitle(String title) {
        topTitle = title;
        // postInvalidate rather than invalidate lets callers off the UI thread refresh the text.
        postInvalidate();
    }

    public String getTopTitle() {
        return topTitle;
    }

    public void setCenterTitle(String title) {
        centerTitle = title;
        postInvalidate();
    }

    public String getCenterTitle() {
        return centerTitle;
    }

    public void startAnim() {
        // Returning early keeps repeated calls from stacking several animators that all write
        // shift.
        if (animator != null && animator.isRunning()) return;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(animDuration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(a -> {
            // Over one cycle shift runs from 0 to 1, which moves the sine by exactly one full
            // wavelength. The restart at 0 therefore looks the same as the end at 1, and the wave
            // scrolls without a jump.
            shift = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public void stopAnim() {
        // Cancelling leaves shift at its last value, so the wave freezes in place. A later
        // startAnim builds a fresh animator because the old one no longer reports running.
        if (animator != null) animator.cancel();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight(), r = Math.min(w, h) / 2f;
        // setColor with an opaque colour also resets alpha to 255 on every draw. This undoes the
        // setAlpha(100) from the previous frame, so the circle stays opaque while the wave is
        // translucent.
        wavePaint.setColor(Color.parseColor("#FFC24B"));
        wavePaint.setStyle(Paint.Style.STROKE);
        wavePaint.setStrokeWidth(4f);
        // The radius is inset by 2, half the 4 px stroke, so the ring is not clipped at the view's
        // edges.
        canvas.drawCircle(w / 2f, h / 2f, r - 2f, wavePaint);
        path.reset();
        // The wave's baseline sits at 60% of the height, and its amplitude is h/20. For h = 200
        // the crests swing between y = 110 and y = 130.
        float level = h * 0.6f;
        path.moveTo(0, level);
        // Points are sampled every 4 px across the full width. When w is not a multiple of 4, the
        // lineTo(w, h) below closes the last gap.
        for (float x = 0; x <= w; x += 4f)
            path.lineTo(x, level + (float) Math.sin((x / w + shift) * 2 * Math.PI) * h / 20f);
        path.lineTo(w, h);
        path.lineTo(0, h);
        path.close();
        wavePaint.setStyle(Paint.Style.FILL);
        wavePaint.setAlpha(100);
        canvas.drawPath(path, wavePaint);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(r / 5f);
        // Baselines sit at r/3 above and r/6 below the centre, with sizes r/5 and r/3. For r = 90
        // the top title is 18 px at centre-30 and the centre title is 30 px at centre+15.
        canvas.drawText(topTitle, w / 2f, h / 2f - r / 3f, textPaint);
        textPaint.setTextSize(r / 3f);
        canvas.drawText(centerTitle, w / 2f, h / 2f + r / 6f, textPaint);
    }
}
