/*
 * Draws one marker of a vertical timeline: a dot at the view's centre, with optional segments
 * running up to the top edge and down to the bottom edge. setStartLine and setEndLine use their
 * Drawable only as a flag, where non-null turns the segment on, and each call schedules a redraw.
 * Both flags start true, so a view that is never configured draws both segments.
 */
package com.branotro.ilightsinv2.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * The marker column of the on/off history (viewholder/TimeLine*): a dot with a vertical line above
 * and below it. setStartLine / setEndLine with null leave out the line above (first row of a day)
 * or below (last row of a day).
 */
public class TimeLineView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean startLine = true;
    private boolean endLine = true;

    public TimeLineView(Context context) {
        super(context);
    }

    public TimeLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStartLine(Drawable line) {
        startLine = line != null;
        invalidate();
    }

    public void setEndLine(Drawable line) {
        endLine = line != null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // r is a sixth of the shorter side. For a 60x90 view the dot sits at (30,45) with radius
        // 10, so each segment stops 10 px from the centre and meets the dot's edge.
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(getWidth(), getHeight()) / 6f;
        paint.setColor(Color.parseColor("#FFC24B"));
        paint.setStrokeWidth(4f);
        if (startLine) canvas.drawLine(cx, 0, cx, cy - r, paint);
        if (endLine) canvas.drawLine(cx, cy + r, cx, getHeight(), paint);
        // The paint keeps its default FILL style, so the dot is solid while the same 4 px stroke
        // width only affects the lines.
        canvas.drawCircle(cx, cy, r, paint);
    }
}
