/*
 * Stand-in for the MPAndroidChart library (com.github.PhilJay:MPAndroidChart, v2.2.x API), which is
 * not served here. What both axes have: axis line and grid lines. Kept only.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

public abstract class AxisBase extends ComponentBase {

    private boolean drawAxisLine = true;
    private boolean drawGridLines = true;
    private int axisLineColor = Color.GRAY;

    public void setDrawAxisLine(boolean enabled) {
        this.drawAxisLine = enabled;
    }

    public void setDrawGridLines(boolean enabled) {
        this.drawGridLines = enabled;
    }

    public void setAxisLineColor(int color) {
        this.axisLineColor = color;
    }
}
