/*
 * Pull-to-refresh layout that asks listed child views, found by id, whether they can still scroll
 * up, instead of asking its single target.
 */
package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A pull-to-refresh layout whose gesture watches several children: a pull starts a refresh only
 * when none of the visible swipeable children can still scroll up (a list or its empty view).
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    /**
     * Empty by default, so canChildScrollUp returns false and a pull always starts a refresh.
     */
    private int[] swipeableChildIds = new int[0];

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeableChildren(int... ids) {
        swipeableChildIds = ids;
    }

    @Override
    public boolean canChildScrollUp() {
        // Direction -1 asks about scrolling toward the top; ids not found below this layout, or
        // views not shown, are skipped.
        for (int id : swipeableChildIds) {
            View child = findViewById(id);
            if (child != null && child.isShown() && child.canScrollVertically(-1)) {
                return true;
            }
        }
        return false;
    }
}
