/*
 * A plain stand-in for MPAndroidChart's LineChart (com.github.PhilJay:MPAndroidChart, not served
 * here): only the members the app calls. It keeps the data it is given and draws each data set as
 * a polyline scaled to the view; no touch, zoom or animation.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public class LineChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Description description;
    private LineData data;
    private boolean touchEnabled, scaleEnabled;

    public LineChart(Context context) { super(context); }

    public LineChart(Context context, AttributeSet attrs) { super(context, attrs); }

    /**
     * Only stored; this stub handles no touch, unlike MPAndroidChart, which uses it for dragging
     * and highlighting.
     */
    public void setTouchEnabled(boolean enabled) { touchEnabled = enabled; }

    public void setScaleEnabled(boolean enabled) { scaleEnabled = enabled; }

    public void setDescription(Description d) { description = d; }

    public XAxis getXAxis() { return xAxis; }

    public YAxis getAxisLeft() { return axisLeft; }

    public YAxis getAxisRight() { return axisRight; }

    public Legend getLegend() { return legend; }

    public LineData getData() { return data; }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    /**
     * Only redraws, whereas MPAndroidChart's notifyDataSetChanged also recomputes axis ranges and
     * offsets.
     */
    public void notifyDataSetChanged() { invalidate(); }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || getWidth() == 0 || getHeight() == 0) return;
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = 0f;
        for (ILineDataSet set : data.getDataSets())
            for (Entry e : set.getValues()) {
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
                maxY = Math.max(maxY, e.getY());
            }
        if (minX > maxX) return;
        float w = getWidth(), h = getHeight(), spanX = Math.max(maxX - minX, 1f), spanY = Math.max(maxY, 1f);
        paint.setStrokeWidth(3f);
        for (ILineDataSet set : data.getDataSets()) {
            paint.setColor(set.getColor());
            Entry prev = null;
            for (Entry e : set.getValues()) {
                if (prev != null)
                    canvas.drawLine((prev.getX() - minX) / spanX * w, h - prev.getY() / spanY * h,
                            (e.getX() - minX) / spanX * w, h - e.getY() / spanY * h, paint);
                prev = e;
            }
        }
    }
}
