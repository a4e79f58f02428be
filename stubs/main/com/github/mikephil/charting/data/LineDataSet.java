/* Stand-in for MPAndroidChart's LineDataSet (see charts/LineChart): its entries, label and style settings. */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet implements ILineDataSet {
    public enum Mode { CUBIC_BEZIER }

    private List<Entry> values;
    private final String label;
    private Mode mode;
    private int color, circleColor, fillColor, fillAlpha;
    private boolean drawCircles = true, drawValues = true, drawFilled, highlightEnabled = true;

    public LineDataSet(List<Entry> values, String label) {
        this.values = values == null ? new ArrayList<Entry>() : values;
        this.label = label;
    }

    @Override
    public List<Entry> getValues() { return values; }

    public void setValues(List<Entry> values) { this.values = values; }

    @Override
    public int getColor() { return color; }

    public void setColor(int color) { this.color = color; }

    public void setCircleColor(int color) { circleColor = color; }

    public void setFillColor(int color) { fillColor = color; }

    public void setFillAlpha(int alpha) { fillAlpha = alpha; }

    public void setDrawCircles(boolean enabled) { drawCircles = enabled; }

    public void setDrawValues(boolean enabled) { drawValues = enabled; }

    public void setDrawFilled(boolean filled) { drawFilled = filled; }

    public void setHighlightEnabled(boolean enabled) { highlightEnabled = enabled; }

    /**
     * Stored only: the stub chart joins points with straight lines, whereas MPAndroidChart's
     * CUBIC_BEZIER mode draws curves.
     */
    public void setMode(Mode mode) { this.mode = mode; }
}
