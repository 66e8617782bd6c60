/*
 * Stand-in for the MPAndroidChart library (com.github.PhilJay:MPAndroidChart, v2.2.x API), which is
 * not served here. Told when a value of a chart is selected by touch.
 */
package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public interface OnChartValueSelectedListener {

    void onValueSelected(Entry e, int dataSetIndex, Highlight h);

    void onNothingSelected();
}
