/*
 * Stand-in for the MPAndroidChart library (com.github.PhilJay:MPAndroidChart, v2.2.x API), which is
 * not served here. A highlighted value; the app uses it as a type only (the
 * listener's parameter, highlightValues(null)), so it carries nothing here.
 */
package com.github.mikephil.charting.highlight;

public class Highlight {
}
