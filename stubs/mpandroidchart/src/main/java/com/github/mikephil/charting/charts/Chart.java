/*
 * Stand-in for the MPAndroidChart library (com.github.PhilJay:MPAndroidChart, v2.2.x API), which is
 * not served here. The part shared by LineChart and PieChart: a plain view
 * that keeps the data it is given (getData returns what setData set) and the settings it is told,
 * and draws the data in its subclass's onDraw. Only the members the app calls.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

public abstract class Chart<T extends ChartData<?>> extends View {

    protected T data;
    private final Legend legend = new Legend();
    private String description = "Description";
    private int descriptionColor = Color.BLACK;
    private final float[] extraOffsets = new float[4];
    private boolean touchEnabled = true;
    private float dragDecelerationFrictionCoef = 0.9f;
    private boolean highlightPerTapEnabled = true;
    private Highlight[] highlighted;
    private OnChartValueSelectedListener selectionListener;

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    public T getData() {
        return data;
    }

    /** The data is read again on every draw, so there is nothing to recalculate. */
    public void notifyDataSetChanged() {
    }

    public Legend getLegend() {
        return legend;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDescriptionColor(int color) {
        this.descriptionColor = color;
    }

    /** Extra space around the drawing, in dp. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraOffsets[0] = left;
        extraOffsets[1] = top;
        extraOffsets[2] = right;
        extraOffsets[3] = bottom;
    }

    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    public void setDragDecelerationFrictionCoef(float coef) {
        this.dragDecelerationFrictionCoef = coef;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        this.highlightPerTapEnabled = enabled;
    }

    /** Highlights the given values; null highlights none. */
    public void highlightValues(Highlight[] highs) {
        this.highlighted = highs;
        invalidate();
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.selectionListener = listener;
    }

    /** The view's area less its padding and the extra offsets. */
    protected RectF getContentRect() {
        float density = getResources().getDisplayMetrics().density;
        return new RectF(getPaddingLeft() + extraOffsets[0] * density,
                getPaddingTop() + extraOffsets[1] * density,
                getWidth() - getPaddingRight() - extraOffsets[2] * density,
                getHeight() - getPaddingBottom() - extraOffsets[3] * density);
    }
}
