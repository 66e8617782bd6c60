/*
 * Stand-in for the MPAndroidChart library (com.github.PhilJay:MPAndroidChart, v2.2.x API), which is
 * not served here. The part shared by line and pie data sets: the kept entry
 * list and its colours. Only the members the app calls.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet {

    private final List<Entry> yVals;
    private List<Integer> colors = new ArrayList<Integer>();

    public DataSet(List<Entry> yVals, String label) {
        this.yVals = yVals;
        colors.add(Color.rgb(140, 234, 255));
    }

    public List<Entry> getYVals() {
        return yVals;
    }

    public int getEntryCount() {
        return yVals.size();
    }

    public void addEntry(Entry e) {
        yVals.add(e);
    }

    /** Removes the entry at the given position of the list; false if there is none. */
    public boolean removeEntry(int index) {
        if (index < 0 || index >= yVals.size()) {
            return false;
        }
        yVals.remove(index);
        return true;
    }

    public void setColor(int color) {
        colors = new ArrayList<Integer>();
        colors.add(color);
    }

    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }

    /** The colour of the entry at the given position, the colours repeating. */
    public int getColor(int index) {
        return colors.get(index % colors.size());
    }
}
