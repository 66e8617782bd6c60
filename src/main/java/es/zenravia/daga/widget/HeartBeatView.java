package es.zenravia.daga.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import es.zenravia.daga.R;

/**
 * A heartbeat trace (flat line, one beat, flat line) drawn from the left up to the phase given in
 * percent (0..99), shown while the bracelet measures the heart rate.
 */
public class HeartBeatView extends View {

    /**
     * The beat's points as fractions of the width (x) and of the height from the top (y).
     */
    private static final float[][] TRACE = {
            {0f, 0.5f}, {0.30f, 0.5f}, {0.36f, 0.35f}, {0.42f, 0.5f}, {0.46f, 0.5f}, {0.50f, 0.05f},
            {0.55f, 0.95f}, {0.60f, 0.5f}, {0.66f, 0.5f}, {0.72f, 0.38f}, {0.78f, 0.5f}, {1f, 0.5f}};

    private Paint paint;
    private int percentage = 0;

    public HeartBeatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(ContextCompat.getColor(context, R.color.legend_severe));
    }

    public void setProgressPercentage(int percentage) {
        this.percentage = percentage;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float end = (percentage + 1) / 100f;
        float w = getWidth();
        float h = getHeight();
        Path path = new Path();
        path.moveTo(TRACE[0][0] * w, TRACE[0][1] * h);
        for (int i = 1; i < TRACE.length; i++) {
            float[] from = TRACE[i - 1];
            float[] to = TRACE[i];
            if (to[0] <= end) {
                path.lineTo(to[0] * w, to[1] * h);
            } else {
                // The segment the phase falls in is drawn up to the phase.
                float t = (end - from[0]) / (to[0] - from[0]);
                path.lineTo(end * w, (from[1] + t * (to[1] - from[1])) * h);
                break;
            }
        }
        canvas.drawPath(path, paint);
    }
}
