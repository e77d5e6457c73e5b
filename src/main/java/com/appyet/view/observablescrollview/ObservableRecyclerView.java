/*
 * Feeds the RecyclerView's vertical scroll offset into a ScrollTracker, so the callbacks set
 * through setScrollViewCallbacks hear about scrolling and touches. Every scroll step and every
 * touch event passes the offset as it stands at that moment.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/** A RecyclerView that reports its scrolling to ObservableScrollViewCallbacks. */
public class ObservableRecyclerView extends RecyclerView {
    private final ScrollTracker tracker = new ScrollTracker();

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        tracker.callbacks = callbacks;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        tracker.onScrolled(computeVerticalScrollOffset());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int before = computeVerticalScrollOffset();
        boolean handled = super.dispatchTouchEvent(event);
        // On ACTION_DOWN the offset read before dispatch is passed, so the tracker records where
        // the touch began even if handling the down already moved the content. Every other action
        // passes the offset after dispatch, so UP is compared with the final position.
        tracker.onTouch(event, event.getActionMasked() == MotionEvent.ACTION_DOWN ? before : computeVerticalScrollOffset());
        return handled;
    }
}
