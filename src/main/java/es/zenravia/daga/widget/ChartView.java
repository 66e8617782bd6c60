/*
 * Draws one or two series of labelled values as a line chart with dots, over axes and six evenly
 * spaced y levels, in one of two looks chosen by the theme field. setPoints stores the series, can
 * fill their gaps, and computes the y range on a background task that then calls invalidate.
 * onDraw sets the per-theme padding fields, then draws the axes, levels and labels, then the
 * primary series, then the secondary. Both series share one mapping: getXPos spaces slots by the
 * primary series size, and getYPos maps values between minHeight and maxHeight onto the plot
 * height.
 */
package es.zenravia.daga.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import es.zenravia.daga.R;
import es.zenravia.daga.utils.TaskHelper;
import es.zenravia.daga.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChartView extends ImageView {
    private static final String TAG = "ChartView";

    /**
     * Primary series: each key is an x-axis label and each value is plotted in the key's insertion
     * slot. Its size also sets the slot spacing that the secondary series uses.
     */
    private LinkedHashMap<String, Double> points = new LinkedHashMap<String, Double>();
    /**
     * Secondary series. It is plotted on the primary's slots by position, and its own keys are
     * never drawn.
     */
    private LinkedHashMap<String, Double> secondaryPoints = new LinkedHashMap<String, Double>();

    /**
     * Top of the y range. It comes from the maxValue attribute (default 200), from
     * setChartMaxHeight, or from calculateMaxHeight while calculateHeight is true.
     */
    private int maxHeight;
    /**
     * Bottom of the y range. Only the setPoints background task writes it, so it stays 0 until the
     * first setPoints finishes.
     */
    private double minHeight;

    /**
     * paddingAxisY is the horizontal inset of the vertical axis, and paddingAxisX is the space
     * under the horizontal axis. onDraw sets all of these per theme.
     */
    private int paddingAxisY;
    private int paddingAxisX;
    private int paddingTextX;
    private int paddingTextY;
    private int paddingTitle;
    private int dividerSize;
    private int paddingRightSide;

    private String unitString;
    private String titleString;

    private static final int NUM_LINES = 5;

    /**
     * When false, setPoints keeps the current maxHeight instead of recalculating it from the data.
     */
    private boolean calculateHeight = true;

    GradientDrawable gd;

    /**
     * Theme 0 is the plain look with grid lines and ticks; theme 1 has a gradient background,
     * white lines and only the end labels.
     */
    private int theme;

    /**
     * This constructor reads no attributes, so theme and maxHeight stay 0 until a setter changes
     * maxHeight.
     */
    public ChartView(Context context) {
        super(context);
    }

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The styled attributes must be recycled once read, which the finally block does even if a
        // read throws.
        TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ChartView, 0, 0);
        try {
            maxHeight = styledAttributes.getInteger(R.styleable.ChartView_maxValue, 200);
            unitString = styledAttributes.getString(R.styleable.ChartView_unitText);
            titleString = styledAttributes.getString(R.styleable.ChartView_titleText);

            theme = styledAttributes.getInteger(R.styleable.ChartView_chartTheme, 0);

            // This replaces the chartTheme value read above, so the theme depends only on
            // Utils.isDkvUser: true gives 0, false gives 1.
            if (Utils.isDkvUser()) {
                this.theme = 0;
            } else {
                this.theme = 1;
            }
        } finally {
            styledAttributes.recycle();
        }

        if (theme == 1) {
            // Theme 1 paints a fixed top-to-bottom two-colour gradient with square corners as the
            // view background.
            gd = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0xFF63C1B1, 0xFF02A2FD});
            gd.setCornerRadius(0f);

            setBackground(gd);

        }

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        this.recycle();
    }

    /**
     * setPoints keeps the caller's maps by reference, so clearing here also empties those maps.
     * This runs on detach.
     */
    public void recycle() {
        points.clear();
        secondaryPoints.clear();
    }

    /**
     * Returns a resolved colour value, not a resource id. Theme 1 uses the chart colours; theme 0
     * picks the systolic or diastolic legend colour set based on Utils.isDkvUser.
     */
    private int getColorId(boolean primary) {
        if (theme == 0) {
            if (Utils.isDkvUser()) {
                if (primary) {
                    return getResources().getColor(R.color.legend_systolic_dkv);
                } else {
                    return getResources().getColor(R.color.legend_diastolic_dkv);
                }

            } else {
                if (primary) {
                    return getResources().getColor(R.color.legend_systolic);
                } else {
                    return getResources().getColor(R.color.legend_diastolic);
                }

            }

        } else {
            if(primary){
                return getResources().getColor(R.color.chart_primary);
            }else{
                return  getResources().getColor(R.color.chart_secondary);
            }
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        int xPaddingTotal = getPaddingLeft() + getPaddingRight();
        int yPaddingTotal = getPaddingTop() + getPaddingBottom();
    }

    /**
     * Width comes from padding plus the suggested minimum. Height is capped near the resolved
     * width, then the vertical padding and title band are added. Example: width EXACTLY 400,
     * height UNSPECIFIED, no padding gives 400 + paddingTitle.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
        int width = resolveSizeAndState(desiredWidth, widthMeasureSpec, 1);

        int minh = getPaddingBottom() + getPaddingTop() + MeasureSpec.getSize(width);
        int h = resolveSizeAndState(MeasureSpec.getSize(width), heightMeasureSpec, 0);

        // paddingTitle is set only in onDraw, so a measure pass before the first draw adds no
        // title band.
        int extra = getPaddingBottom() + getPaddingTop() + paddingTitle;

        int size = MeasureSpec.getMode(heightMeasureSpec);
        Log.e(TAG, "onMeasure: " + size + ", minh: " + minh + ", h: " + h);



        setMeasuredDimension(width, Math.min(h, minh) + extra);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // These fields must be set before drawing, because getXPos, getYPos and the background
        // code all read them.
        if (theme == 1) {
            paddingAxisY = (int) getResources().getDimension(R.dimen.margin_mediumPlus);
            paddingRightSide = (int) getResources().getDimension(R.dimen.margin_small_plus);
            paddingTitle = (int) getResources().getDimension(R.dimen.margin_mediumPlus);
            dividerSize = 0;
            paddingAxisX = (int) getResources().getDimension(R.dimen.margin_medium);
            paddingTextY = (int) getResources().getDimension(R.dimen.padding_medium);
            paddingTextX = (int) getResources().getDimension(R.dimen.padding_xlarge);
        } else {
            paddingAxisY = (int) getResources().getDimension(R.dimen.margin_medium);
            paddingRightSide = (int) getResources().getDimension(R.dimen.margin_small);
            paddingTitle = (int) getResources().getDimension(R.dimen.margin_small_plus);
            dividerSize = (int) getResources().getDimension(R.dimen.padding_small);
            paddingAxisX = (int) getResources().getDimension(R.dimen.margin_medium);
            paddingTextY = (int) getResources().getDimension(R.dimen.padding_medium);
            paddingTextX = (int) getResources().getDimension(R.dimen.padding_xlarge);
        }

        // Order sets the layering: the grid first, then the primary series, then the secondary
        // series on top.
        drawBackground(canvas);

        drawChart(canvas, this.points, true);

        drawChart(canvas, this.secondaryPoints, false);
    }

    private void drawBackground(Canvas canvas) {
        // Gap between the six y levels. Example: min 60 and max 160 give 20, so the levels are 60,
        // 80, up to 160.
        double distance = getLineDistance(maxHeight, minHeight);

        Paint paintCommon = new Paint();
        Paint paintDivider = new Paint();
        Paint paintLabel = new Paint();
        Paint paintText2 = new Paint();
        Paint paintTitle = new Paint();
        Paint paintText3 = new Paint();

        if (this.theme == 1) {
            paintCommon.setStyle(Paint.Style.STROKE);
            paintCommon.setStrokeWidth(2);
            paintCommon.setColor(Color.WHITE);

            paintText2.setStyle(Paint.Style.STROKE);
            paintText2.setColor(Color.WHITE);
            paintText2.setTextSize(getResources().getDimension(R.dimen.textSizeSmall));
            paintText2.setTextAlign(Paint.Align.RIGHT);


            paintLabel.setStyle(Paint.Style.STROKE);
            paintLabel.setColor(Color.WHITE);
            paintLabel.setTextSize(getResources().getDimension(R.dimen.textSizeSmall));

            paintText3.setStyle(Paint.Style.STROKE);
            paintText3.setTextAlign(Paint.Align.RIGHT);
            paintText3.setColor(Color.WHITE);
            paintText3.setTextSize(getResources().getDimension(R.dimen.textSizeSmall));

            paintTitle.setStyle(Paint.Style.STROKE);
            paintTitle.setColor(Color.WHITE);
            paintTitle.setTextSize(getResources().getDimension(R.dimen.textSizeBig));
            paintTitle.setTextAlign(Paint.Align.CENTER);

        } else {
            paintCommon.setStyle(Paint.Style.STROKE);
            paintCommon.setStrokeWidth(2);
            paintCommon.setColor(Color.BLACK);

            paintDivider.setStyle(Paint.Style.STROKE);
            paintDivider.setColor(Color.GRAY);

            paintText2.setStyle(Paint.Style.STROKE);
            paintText2.setTextSize(getResources().getDimension(R.dimen.textSizeSmall));
            paintText2.setTextAlign(Paint.Align.CENTER);
            paintText2.setColor(Color.BLACK);

            paintLabel.setStyle(Paint.Style.STROKE);
            paintLabel.setColor(Color.BLACK);
            paintLabel.setTextSize(getResources().getDimension(R.dimen.textSizeMini));

            paintText3.setStyle(Paint.Style.STROKE);
            paintText3.setColor(Color.BLACK);
            paintText3.setTextAlign(Paint.Align.RIGHT);
            paintText3.setTextSize(getResources().getDimension(R.dimen.textSizeMini));
        }

        if(theme == 1){
            // Centres the title across the content width, with its baseline halfway down the title
            // band.
            float xPos = (getWidth() - getPaddingLeft() - getPaddingRight())/2;
            canvas.drawText(titleString, xPos, paddingTitle/2, paintTitle);
        }

        int endX = getWidth();
        // In theme 1 the horizontal axis stops short of the right edge by paddingRightSide, which
        // matches the right limit getXPos uses.
        if(this.theme == 1){
            endX = getWidth() - paddingRightSide;
        }
        //Axis
        canvas.drawLine(paddingAxisY,
                getHeight() - paddingAxisX,
                endX,
                getHeight() - paddingAxisX, paintCommon);
        canvas.drawLine(paddingAxisY,
                getHeight() - paddingAxisX,
                paddingAxisY,
                paddingTitle, paintCommon);

        // Dividers
        for (int i = 0; i <= NUM_LINES; i++) {
            // i runs from 0 to NUM_LINES, so the last level is exactly maxHeight, up to float
            // rounding.
            float currentHeight = (float) minHeight + ((float) i * (float) distance);
            float yPos = getYPos(currentHeight);
            if (theme == 0) {
                canvas.drawLine(paddingAxisY - dividerSize, yPos, getWidth(), yPos, paintDivider);
            }
            // Rounds the label half up through the float's decimal text, so 62.5 shows as 63.
            BigDecimal textHeight = new BigDecimal(Float.toString(currentHeight)).setScale(0, BigDecimal.ROUND_HALF_UP);

            switch (theme) {
                case 0:
                    canvas.drawText(String.valueOf(textHeight), paddingAxisY - paddingTextY , yPos, paintText3);
                    break;
                case 1:
                    // Theme 1 leaves the bottom and top levels unlabelled; only the inner four get
                    // text.
                    switch (i) {
                        case 0:
                        case 5:
                            //do nothing;
                            break;
                        default:
                            canvas.drawText(String.valueOf(textHeight), paddingAxisY - paddingTextY , yPos, paintText3);
                            break;
                    }

                    break;
            }
        }

        float xText = 0;
        float yText = 0;

        switch (theme) {
            case 0:
                xText = paddingAxisY;
                yText = paddingTitle - paddingTextX;
                break;
            case 1:
                xText = paddingAxisY - paddingTextY;
                yText = paddingTitle;
                break;

        }

        String unitStr = unitString;
        switch (theme) {
            case 0:
                // In theme 0 the heading is the title followed by the unit in parentheses, which
                // is left out when the unit is null or empty.
                unitStr = titleString + ((unitString != null && !unitString.isEmpty()) ? " (" + unitString + ")" : "");
                break;
        }

        canvas.drawText(unitStr, xText, yText, paintText2);
        // The max value goes in the top-left corner, with its baseline one text height down.
        // paintText3 is right-aligned: x is where the text ends.
        canvas.drawText(maxHeight + " ", paintText3.measureText(maxHeight + " "), paintText3.getTextSize(), paintText3);

        // Names representing points on the x axis
        int index = 0;
        // One pass over the primary keys in insertion order; index is the slot passed to getXPos.
        for (Map.Entry<String, Double> entry : points.entrySet()) {
            String key = entry.getKey();
            // Below 15 points every slot may be labelled, with the text centred on its slot using
            // the width measured with paintText3.
            if (points.size() < 15) {
                Rect bounds = new Rect();
                paintText3.getTextBounds(key, 0, key.length(), bounds);
                int w = bounds.width();

                if((theme == 0) || (theme == 1 && (index == 0 || index == points.size() -1))){
                    canvas.drawText(key, getXPos(index) - w / 2,
                            getHeight() - paddingAxisX + paddingTextX, paintLabel);
                }

                if (theme == 0) {
                    canvas.drawLine(getXPos(index), getHeight() - paddingAxisX,
                            getXPos(index), getHeight() - paddingAxisX + dividerSize,
                            paintDivider);
                }
            } else {
                // With 15 or more points only slot 0, every sixth slot and the last slot are
                // labelled. Example: 20 points label slots 0, 6, 12, 18 and 19.
                if (index == 0 || (index % 6 == 0) || (index == points.size() - 1)) {
                    // Theme 1 still labels only the first and last slots.
                    if((theme == 0) || (theme == 1 && (index == 0 || index == points.size() -1))){
                        canvas.drawText(key,
                                getXPos(index) - paintLabel.getTextSize()/*text size*/,
                                getHeight() - paddingAxisX + paddingTextX, paintLabel);
                    }
                    if (theme == 0) {
                        canvas.drawLine(getXPos(index), getHeight() - paddingAxisX,
                                getXPos(index), getHeight() - paddingAxisX + dividerSize,
                                paintDivider);
                    }
                }
            }
            index++;
        }
    }

    /**
     * Joins consecutive points with 20 short segments each. x moves linearly while y eases by a
     * half cosine, so the curve levels out at every point.
     */
    private void drawCurveWithCosine(ArrayList<ChartPoint> points, Canvas canvas, Paint paint, boolean primary) {
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            ChartPoint point = points.get(i);
            if (i == 0) {
                // Only the first point starts the path; each later point is reached by the last
                // segment of the previous span.
                path.moveTo(point.x, point.y);
            }
            if (i < points.size() - 1) {
                ChartPoint endPoint = points.get(i + 1);
                for (int j = 0; j < 20; j++) {
                    double progress = (double) (j + 1) / 20;
                    // Example: at progress 0.5 the weight is 0.5, so y is midway; at progress 0.05
                    // it is about 0.006, so y barely leaves the start point.
                    float cosParam = (float) ((1 - Math.cos(progress * Math.PI)) / 2);
                    float x = (float) (point.x + progress * (endPoint.x - point.x));
                    float y = point.y * (1 - cosParam) + endPoint.y * cosParam;
                    path.lineTo(x, y);
                }
            }
        }

        paint.setStyle(Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setAntiAlias(true);
        // Theme 1 draws both series' lines in the primary colour; theme 0 uses each series' own
        // colour.
        paint.setColor(getColorId(theme == 1? true : primary));
        paint.setShadowLayer(4, 2, 2, 0x80000000);

        canvas.drawPath(path, paint);

        // The paint is reused by drawChart for the dots, so the shadow is cleared here.
        paint.setShadowLayer(0, 0, 0, 0);
    }

    /**
     * Collects the dots into one path and the line points into chartPoints. Leading values below 0
     * move the curve's start point along as starters, and values at or above maxHeight get a
     * clamped dot but stay off the line.
     */
    private void drawChart(Canvas canvas, LinkedHashMap<String, Double> points, boolean primary) {
        int radius;

        Paint paint = new Paint();
        Paint paintPath = new Paint();

        Path path = new Path();


        if (theme == 1) {
            radius = 12;
        } else {
            radius = 6;
        }

        if (points.size() > 0) {
            ArrayList<ChartPoint> chartPoints = new ArrayList<ChartPoint>();

            int startIndex = 0;
            boolean starter = true;
            int idx = 0;
            for (Double point : points.values()) {
            	// While only negative values have been seen, each value adds a starter at slot
            	// startIndex. The first value of 0 or more ends this, so its starter sits on its
            	// own dot.
            	if (starter) {
            		chartPoints.add(new ChartPoint(getXPos(startIndex), getYPos(point.floatValue()), true));

            		starter = point < 0;
            	}

                // Values of -1 or lower are missing: they get no dot and move startIndex past
                // their slot.
                if (point > -1) {
                    // The dot is clamped to the top line. Example: with maxHeight 200, a value of
                    // 250 is drawn at the 200 level.
                    float y = getYPos(Math.min(point.floatValue(), maxHeight));
                    path.addCircle(getXPos(idx), y, radius, Path.Direction.CW);

                    // A missing value after the first real one adds nothing, so the line bridges
                    // straight across that gap.
                    if (point < maxHeight) {
                    	chartPoints.add(new ChartPoint(getXPos(idx), point < maxHeight ? y : 0, false));
                    }
                } else {
                    startIndex = idx + 1;
                }
                idx++;
            }

            // draw line
            ArrayList<ChartPoint> curve = new ArrayList<ChartPoint>();
            // j starts after i, so the first real point is stood in for by the starter at the same
            // spot. The inner loop collects every later non-starter into curve and then ends the outer
            // loop, so each series gets one curve.
            for (int i = 0; i < chartPoints.size(); i++) {
            	if (chartPoints.get(i).starter) {
            		curve = new ArrayList<ChartPoint>();
            		curve.add(chartPoints.get(i));
            		continue;
            	}
            	int j;
            	for (j = i + 1; j < chartPoints.size(); j++) {
            		if (chartPoints.get(j).starter) {
            			i = j;

            			break;
            		}

            		curve.add(chartPoints.get(j));
            	}

            	if (j == chartPoints.size()) {
            		i = j;
            	}

                if (curve.size() > 0) {
                    drawCurveWithCosine(curve, canvas, paint, primary);
                }
            }

            // All dots are filled in one drawPath call after the lines, so they sit on top of
            // them.
            paint.setStyle(Style.FILL);

            paint.setAntiAlias(true);
            paint.setColor(getColorId(primary));
            paint.setShadowLayer(4, 2, 2, 0x80000000);
            canvas.drawPath(path, paint);
            paint.setShadowLayer(0, 0, 0, 0);


            // Theme 1 also outlines each dot in the primary colour.
            if (theme == 1) {
                paintPath.setStyle(Style.STROKE);
                paintPath.setStrokeWidth(2);
                paintPath.setAntiAlias(true);
                paintPath.setColor(getColorId(true));
                paintPath.setShadowLayer(4, 2, 2, 0x80000000);
                canvas.drawPath(path, paintPath);
                paintPath.setShadowLayer(0, 0, 0, 0);
            }
        }

    }

    /**
     * Maps minHeight to the bottom of the plot and maxHeight to the title band's lower edge.
     * Example: height 500, no padding, paddingTitle 40, paddingAxisX 30, range 60 to 160: 110
     * gives 430 - 215 + 40 = 255.
     */
    private float getYPos(float dataPosition) {
        float availableHeight = getHeight() - getPaddingTop() - getPaddingBottom() - paddingTitle - paddingAxisX;
        float yDistance = availableHeight - ((dataPosition - (float) minHeight) / (maxHeight - (float) minHeight)) * availableHeight;
        return yDistance + (getPaddingTop() + paddingTitle);
    }

    /**
     * Slot spacing always divides by the primary series size minus one (at least 1, so a single
     * value sits at the axis), so secondary values land on the primary's grid by their index.
     */
    private float getXPos(float dataPosition) {
        float availableWidth = getWidth() - getPaddingLeft() - getPaddingRight() - paddingAxisY - paddingRightSide;
        // Example: width 400, no padding, paddingAxisY 30, paddingRightSide 10 give 360 pixels.
        // With 5 points the spacing is 90, so slot 2 lands at 210.
        float xDistance = (dataPosition / (float) Math.max(1, points.size() - 1)) * availableWidth;
        return xDistance + (getPaddingLeft() + paddingAxisY);
    }


    /**
     * A later setPoints overwrites this value unless setCalculateHeight(false) was called first;
     * minHeight is still recalculated from it.
     */
    public void setChartMaxHeight(int max) {
        this.maxHeight = max;
        this.invalidate();
    }

    /**
     * Takes the smallest non-negative value in both series and lowers it by a fifth of the span to
     * maxHeight, with a floor of 0. Example: min 80, max 200 gives 80 - 24 = 56. No values, or a
     * minimum of 0, gives 0.
     */
    public int calculateMinHeight(int maxHeight) {
        double min = Double.MAX_VALUE;
        for (Double t : points.values()) {
            if (t >= 0) {
                min = Math.min(min, t);
            }
        }
        for (Double t : secondaryPoints.values()) {
            if (t >= 0) {
                min = Math.min(min, t);
            }
        }
        if (min == Double.MAX_VALUE || min <= 0) {
            return 0;
        } else {
            return (int) Math.max(0, min - (maxHeight - min) / 5);
        }
    }

    /**
     * Finds the largest value in both series, truncated to an int and starting from 0, then rounds
     * it up by a step that grows with its size.
     */
    public int calculateMaxHeight() {
        int max = 0;
        for (Double t : points.values()) {
            if (max < t) {
                max = t.intValue();
            }
        }
        for (Double t : secondaryPoints.values()) {
            if (max < t) {
                max = t.intValue();
            }
        }
        // Each band keeps the leading digits and adds two steps. Examples: 137 becomes 300, 47
        // becomes 60, 6000 becomes 8000, and 7 becomes 12.
        if (max > 500000) {
            max = (max / 100000) * 100000 + 200000;
        } else if (max > 50000) {
            max = (max / 10000) * 10000 + 20000;
        } else if (max > 5000) {
            max = (max / 1000) * 1000 + 2000;
        } else if (max > 100) {
            max = (max / 100) * 100 + 200;
        } else if (max > 10) {
            max = (max / 10) * 10 + 20;
        } else {
            max += 5;
        }

        if (max < 5) {
            max = 5;
        }
        Log.d(TAG, "Calculated MAX Height: " + max);
        return max;
    }

    /**
     * Both maps are kept by reference, and a null secondary becomes empty. With interpolate, gaps
     * in both series are filled in place first (see interpolate). The range is computed
     * off the UI thread and a redraw follows, so the previous range applies until then.
     */
    public void setPoints(LinkedHashMap<String, Double> values,
                          LinkedHashMap<String, Double> secondaryPoints, boolean interpolate) {
        if (secondaryPoints == null) {
            secondaryPoints = new LinkedHashMap<String, Double>();
        }
        if (interpolate) {
            values = interpolate(values);
            secondaryPoints = interpolate(secondaryPoints);
        }

        this.points = values;
        this.secondaryPoints = secondaryPoints;

        TaskHelper.execute(new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // Compute the chart bounds off the UI thread.
                if (calculateHeight) {
                    // These fields are written on a background thread; the redraw in onPostExecute
                    // happens after both are set.
                    maxHeight = calculateMaxHeight();
                }
                // Must run after the max, because the floor depends on the span up to maxHeight.
                minHeight = calculateMinHeight(maxHeight);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                invalidate();
            }

        });

    }

    /**
     * Replaces each value of 0 or less that lies between two positive values with a linear
     * estimate from them. Leading and trailing gaps are kept. Returns the same map, changed in
     * place.
     */
    private LinkedHashMap<String, Double> interpolate(LinkedHashMap<String, Double> series) {
        // Snapshot by position, so the lookups below read original values and filled values never
        // feed later estimates.
        List<PointsList> list = new ArrayList<ChartView.PointsList>();
        for (Map.Entry<String, Double> e : series.entrySet()) {
            list.add(new PointsList(e.getKey(), e.getValue()));
        }

        double lastValue = -1;
        int lastIndex = -1;
        for (int i = 0; i < series.size(); i++) {
            // Only values above 0 count as known, so zeros are filled as well as negatives.
            if (list.get(i).value > 0) {
                lastValue = list.get(i).value;
                lastIndex = i;
            } else if(lastValue != -1 && lastIndex != -1) {
                // Check if there is another one ahead
                double nextValue = -1;
                int nextIndex = -1;
                for (int j = i + 1; j < series.size(); j++) {
                    if (list.get(j).value > 0) {
                        nextValue = list.get(j).value;
                        nextIndex = j;

                        break;
                    }
                }

                if (nextIndex > 0 && nextValue > 0) {
                    // Got two numbers!
                    double value = lastValue + (nextValue - lastValue) * (i - lastIndex) / (nextIndex - lastIndex);
                    Log.d(TAG, "Interpolated: " + value);

                    // put on an existing key keeps the insertion order of the LinkedHashMap, so
                    // slot positions do not move.
                    series.put(list.get(i).key, value);
                }
            }
        }

        return series;
    }


    /**
     * A line vertex in pixel coordinates; starter marks a point that begins a new curve in
     * drawChart.
     */
    private class ChartPoint {
        float x;
        float y;
        boolean starter;

        public ChartPoint(float x, float y, boolean starter) {
            this.x = x;
            this.y = y;
            this.starter = starter;
        }

        @Override
        public String toString() {
            return x + ", " + y;
        }
    }


    /**
     * Takes effect on the next setPoints call, not on the range already computed.
     */
    public void setCalculateHeight(boolean calculateHeight) {
        this.calculateHeight = calculateHeight;
    }

    public void setUnitString(String unitString) {
        this.unitString = unitString;
    }

    /**
     * The y span divided into NUM_LINES equal gaps.
     */
    private double getLineDistance(int maxHeight, double minHeight) {
        return ((double) maxHeight - minHeight) / (double) NUM_LINES;
    }

    /**
     * Key and value pair held in a list so interpolate can look values up by slot index.
     */
    private class PointsList {
        String key;
        Double value;

        public PointsList(String key, Double value) {
            this.key = key;
            this.value = value;
        }
    }
}
