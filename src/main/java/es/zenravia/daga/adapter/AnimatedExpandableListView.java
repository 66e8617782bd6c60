package es.zenravia.daga.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.HashSet;
import java.util.Set;

/**
 * An ExpandableListView whose groups open and close with an animation: the children of a group
 * being opened grow in from their top edge; those of a group being closed shrink away, and the
 * group closes when they are gone. Its adapter must be an AnimatedExpandableListAdapter.
 */
public class AnimatedExpandableListView extends ExpandableListView {

    private static final int ANIMATION_DURATION = 300;

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean expandGroupWithAnimation(int groupPosition) {
        getAnimatedAdapter().expandingGroups.add(groupPosition);
        return expandGroup(groupPosition);
    }

    public boolean collapseGroupWithAnimation(final int groupPosition) {
        for (int i = 0; i < getChildCount(); i++) {
            long position = getExpandableListPosition(getFirstVisiblePosition() + i);
            if (getPackedPositionType(position) == PACKED_POSITION_TYPE_CHILD
                    && getPackedPositionGroup(position) == groupPosition) {
                View child = getChildAt(i);
                child.setPivotY(0f);
                child.animate().scaleY(0f).setDuration(ANIMATION_DURATION);
            }
        }
        // Closed once the children have shrunk; the views go back to full size when reused.
        return postDelayed(new Runnable() {
            @Override
            public void run() {
                collapseGroup(groupPosition);
            }
        }, ANIMATION_DURATION);
    }

    /**
     * Adds one item to the adapter's data (a new group at the end).
     */
    public void addToTheList(Object object) {
        getAnimatedAdapter().addToTheList(object);
    }

    private AnimatedExpandableListAdapter getAnimatedAdapter() {
        return (AnimatedExpandableListAdapter) getExpandableListAdapter();
    }

    /**
     * Adapter of an AnimatedExpandableListView. Subclasses give the children through getReal*;
     * this class hands them to the list, animated when their group is being opened.
     */
    public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

        private final Set<Integer> expandingGroups = new HashSet<>();

        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

        public abstract int getRealChildrenCount(int groupPosition);

        public abstract void addToTheList(Object object);

        @Override
        public final int getChildrenCount(int groupPosition) {
            return getRealChildrenCount(groupPosition);
        }

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View child = getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
            child.animate().cancel();
            child.setPivotY(0f);
            if (expandingGroups.contains(groupPosition)) {
                if (isLastChild) {
                    expandingGroups.remove(groupPosition);
                }
                child.setScaleY(0f);
                child.animate().scaleY(1f).setDuration(ANIMATION_DURATION);
            } else {
                child.setScaleY(1f);
            }
            return child;
        }
    }
}
