/* Stand-in for MPAndroidChart's Description (see charts/LineChart): keeps its text. */
package com.github.mikephil.charting.components;

public class Description {
    private String text = "";

    public void setText(String text) { this.text = text; }
}
