package es.zenravia.daga.controls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.core.content.ContextCompat;

import es.zenravia.daga.R;

/**
 * A RadioGroup drawn as a row of segments: the checked segment is filled with the primary colour
 * and has white text, the others are white with text in the primary colour. Only the look
 * differs from RadioGroup.
 */
public class SegmentedRadioGroupInverse extends RadioGroup {

    public SegmentedRadioGroupInverse(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        int primary = ContextCompat.getColor(getContext(), R.color.PrimaryColor);
        int white = ContextCompat.getColor(getContext(), R.color.layout_white);
        int stroke = Math.round(getResources().getDisplayMetrics().density);

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof RadioButton) {
                RadioButton button = (RadioButton) child;
                // The states are read from the button itself, so no listener is needed to repaint
                // a segment when the selection changes.
                StateListDrawable background = new StateListDrawable();
                background.addState(new int[]{android.R.attr.state_checked}, segment(primary, primary, stroke));
                background.addState(new int[]{}, segment(white, primary, stroke));
                button.setBackground(background);
                button.setButtonDrawable(new ColorDrawable(0));
                button.setGravity(Gravity.CENTER);
                button.setTextColor(new ColorStateList(
                        new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                        new int[]{white, primary}));
            }
        }
    }

    private static GradientDrawable segment(int fill, int border, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setStroke(stroke, border);
        return drawable;
    }
}
