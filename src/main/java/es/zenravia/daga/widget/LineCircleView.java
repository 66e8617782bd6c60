/*
 * Draws the track as a full circle and the progress as an arc over it, both on one centred square
 * oval; setProgressPercentage stores the value and invalidates, so onDraw repaints with it.
 */
package es.zenravia.daga.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import es.zenravia.daga.R;

/**
 * A ring that fills clockwise from 12 o'clock by percentage (0..100) over a grey track: the
 * progress of a heart-rate measurement.
 */
public class LineCircleView extends View {

    private Paint trackPaint;
    private Paint progressPaint;
    private RectF oval = new RectF();
    private int percentage = 0;

    public LineCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = 6 * context.getResources().getDisplayMetrics().density;

        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(ContextCompat.getColor(context, R.color.layout_ring_track));

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(ContextCompat.getColor(context, R.color.PrimaryColor));
    }

    public void setProgressPercentage(int percentage) {
        this.percentage = percentage;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The oval is the largest centred square inset by half the stroke, so the stroke stays
        // inside the view: 200 by 300 px with a 12 px stroke gives left 6, top 56, right 194,
        // bottom 244.
        float half = progressPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2 + half;
        float top = (getHeight() - size) / 2 + half;
        oval.set(left, top, left + size - 2 * half, top + size - 2 * half);

        canvas.drawArc(oval, 0, 360, false, trackPaint);
        // At 0 only the track is drawn.
        if (percentage > 0) {
            // -90 degrees is 12 o'clock, since 0 is 3 o'clock and angles run clockwise; 3.6
            // degrees per percent, so 50 sweeps 180.
            canvas.drawArc(oval, -90, 3.6f * percentage, false, progressPaint);
        }
    }
}
