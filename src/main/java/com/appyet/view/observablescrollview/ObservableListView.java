/*
 * ListView that feeds its vertical scroll offset to a tracker on each scroll change and each touch
 * event; callbacks are set on that tracker.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/** A ListView that reports its scrolling to ObservableScrollViewCallbacks. */
public class ObservableListView extends ListView {
    private final ScrollTracker tracker = new ScrollTracker();

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        tracker.callbacks = callbacks;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The list scrolls by moving its rows, so the offset comes from the list's own estimate
        // rather than from the t argument.
        tracker.onScrolled(computeVerticalScrollOffset());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int before = computeVerticalScrollOffset();
        boolean handled = super.dispatchTouchEvent(event);
        // A down reports the offset from before dispatch and other events the offset after it, so
        // a gesture's start position is taken before the list reacts.
        tracker.onTouch(event, event.getActionMasked() == MotionEvent.ACTION_DOWN ? before : computeVerticalScrollOffset());
        return handled;
    }
}
