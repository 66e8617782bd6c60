/*
 * Stand-in for the dotsindicator library (com.tbuonomo:dotsindicator, DotsIndicator), which is not
 * served here. A plain view drawing one dot per page of the ViewPager it is bound to, the selected
 * page's dot in another colour. Only the members the app calls.
 */
package com.tbuonomo.viewpagerdotsindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class DotsIndicator extends View {

    private static final int DOT_COLOR = Color.parseColor("#BDBDBD");
    private static final int SELECTED_DOT_COLOR = Color.parseColor("#1E6FB8");

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dotSize;
    private ViewPager viewPager;

    public DotsIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotSize = 8 * context.getResources().getDisplayMetrics().density;
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
        requestLayout();
        invalidate();
    }

    /** The number of dots: the pages of the bound pager's adapter. */
    private int getDotCount() {
        return viewPager != null && viewPager.getAdapter() != null ? viewPager.getAdapter().getCount() : 0;
    }

    /** The page whose dot is drawn in the selected colour. */
    private int getSelectedDot() {
        return viewPager != null ? viewPager.getCurrentItem() : -1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) (Math.max(getDotCount() * 2 - 1, 0) * dotSize) + getPaddingLeft() + getPaddingRight();
        int height = (int) dotSize + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getDotCount();
        float radius = dotSize / 2;
        float start = (getWidth() - (count * 2 - 1) * dotSize) / 2 + radius;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == getSelectedDot() ? SELECTED_DOT_COLOR : DOT_COLOR);
            canvas.drawCircle(start + i * 2 * dotSize, getHeight() / 2f, radius, paint);
        }
    }
}
