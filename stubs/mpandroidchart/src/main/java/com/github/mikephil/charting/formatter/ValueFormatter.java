/*
 * Stand-in for the MPAndroidChart library (com.github.PhilJay:MPAndroidChart, v2.2.x API), which is
 * not served here. Turns a drawn value into its label; the stand-in charts draw no value labels.
 */
package com.github.mikephil.charting.formatter;

public interface ValueFormatter {
}
