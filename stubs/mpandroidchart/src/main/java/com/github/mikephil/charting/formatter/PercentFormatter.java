/*
 * Stand-in for the MPAndroidChart library (com.github.PhilJay:MPAndroidChart, v2.2.x API), which is
 * not served here. Labels a value as a percentage with one decimal, like v2's.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.Entry;

import java.text.DecimalFormat;

public class PercentFormatter implements ValueFormatter {

    private final DecimalFormat format = new DecimalFormat("###,###,##0.0");

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex) {
        return format.format(value) + " %";
    }
}
