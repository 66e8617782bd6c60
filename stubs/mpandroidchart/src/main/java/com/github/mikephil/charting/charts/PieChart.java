/*
 * Stand-in for the MPAndroidChart library (com.github.PhilJay:MPAndroidChart, v2.2.x API), which is
 * not served here. A plain pie chart view: the first data set's entries
 * drawn as slices in its colours from the rotation angle, around a hole of the hole radius, with
 * the centre text in the middle. Other settings are taken and not kept.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

public class PieChart extends Chart<PieData> {

    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private boolean drawHoleEnabled = true;
    private int holeColor = Color.WHITE;
    private float holeRadius = 50f;
    private boolean drawCenterText = true;
    private String centerText;
    private float centerTextSize = 12f;
    private int centerTextColor = Color.BLACK;
    private float rotationAngle = 270f;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setUsePercentValues(boolean enabled) {
    }

    public void setDrawSliceText(boolean enabled) {
    }

    public void setDrawHoleEnabled(boolean enabled) {
        this.drawHoleEnabled = enabled;
    }

    public void setHoleColor(int color) {
        this.holeColor = color;
    }

    public void setTransparentCircleColor(int color) {
    }

    public void setTransparentCircleAlpha(int alpha) {
    }

    /** The hole's radius in percent of the pie's radius. */
    public void setHoleRadius(float percent) {
        this.holeRadius = percent;
    }

    public void setTransparentCircleRadius(float percent) {
    }

    public void setDrawCenterText(boolean enabled) {
        this.drawCenterText = enabled;
    }

    public void setCenterText(String text) {
        this.centerText = text;
    }

    /** Centre text size in dp. */
    public void setCenterTextSize(float size) {
        this.centerTextSize = size;
    }

    public void setCenterTextColor(int color) {
        this.centerTextColor = color;
    }

    /** Where the first slice starts, in degrees clockwise from three o'clock. */
    public void setRotationAngle(float angle) {
        this.rotationAngle = angle;
    }

    public void setRotationEnabled(boolean enabled) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RectF content = getContentRect();
        float radius = Math.min(content.width(), content.height()) / 2;
        float cx = content.centerX();
        float cy = content.centerY();
        float innerRadius = drawHoleEnabled ? radius * holeRadius / 100f : 0;
        if (data != null && !data.getDataSets().isEmpty()) {
            PieDataSet set = data.getDataSets().get(0);
            float total = 0;
            for (Entry e : set.getYVals()) {
                total += e.getVal();
            }
            RectF outer = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
            RectF inner = new RectF(cx - innerRadius, cy - innerRadius, cx + innerRadius, cy + innerRadius);
            float angle = rotationAngle;
            for (int i = 0; total > 0 && i < set.getEntryCount(); i++) {
                // a full circle would be taken mod 360 by arcTo and vanish
                float sweep = Math.min(set.getYVals().get(i).getVal() / total * 360f, 359.99f);
                path.reset();
                path.arcTo(outer, angle, sweep, true);
                if (innerRadius > 0) {
                    path.arcTo(inner, angle + sweep, -sweep);
                } else {
                    path.lineTo(cx, cy);
                }
                path.close();
                slicePaint.setColor(set.getColor(i));
                canvas.drawPath(path, slicePaint);
                angle += sweep;
            }
        }
        if (innerRadius > 0) {
            slicePaint.setColor(holeColor);
            canvas.drawCircle(cx, cy, innerRadius, slicePaint);
        }
        if (drawCenterText && centerText != null) {
            textPaint.setColor(centerTextColor);
            textPaint.setTextSize(centerTextSize * getResources().getDisplayMetrics().density);
            canvas.drawText(centerText, cx, cy - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
        }
    }
}
