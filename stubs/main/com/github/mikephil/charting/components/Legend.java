/* Stand-in for MPAndroidChart's Legend (see charts/LineChart): only its on/off switch. */
package com.github.mikephil.charting.components;

public class Legend {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
