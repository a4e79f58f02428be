/* Stand-in for MPAndroidChart's AxisBase (see charts/LineChart): keeps the settings; the chart draws no axes. */
package com.github.mikephil.charting.components;

public class AxisBase {
    private boolean enabled = true, forceLabels;
    private int textColor, axisLineColor, labelCount;
    private float granularity, axisMinimum, dashLength, dashSpace, dashPhase;

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public void setTextColor(int color) { textColor = color; }

    public void setAxisLineColor(int color) { axisLineColor = color; }

    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
        dashLength = lineLength;
        dashSpace = spaceLength;
        dashPhase = phase;
    }

    public void setGranularity(float granularity) { this.granularity = granularity; }

    /**
     * Only stored: this stub's chart ignores it, while MPAndroidChart starts the axis there.
     */
    public void setAxisMinimum(float min) { axisMinimum = min; }

    public void setLabelCount(int count, boolean force) {
        labelCount = count;
        forceLabels = force;
    }
}
