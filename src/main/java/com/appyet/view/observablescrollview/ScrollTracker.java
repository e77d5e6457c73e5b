/*
 * Turns touches and vertical offsets into callback calls. Between calls it keeps the offset at
 * touch-down, the last reported offset and two flags. A DOWN records the offset and raises both
 * flags. Each changed offset is then reported with the flags, and only the first change after a
 * DOWN carries firstScroll true. UP or CANCEL clears dragging and reports the direction.
 */
package com.appyet.view.observablescrollview;

import android.view.MotionEvent;

/** Shared by the observable views: turns a view's touches and vertical offset into the callbacks. */
class ScrollTracker {
    ObservableScrollViewCallbacks callbacks;
    private int downScrollY;
    private int lastScrollY;
    private boolean dragging;
    private boolean firstScroll;

    void onTouch(MotionEvent event, int scrollY) {
        // With no callbacks nothing is recorded either, so a DOWN seen before callbacks are set
        // leaves downScrollY stale.
        if (callbacks == null) return;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                firstScroll = true;
                downScrollY = scrollY;
                callbacks.onDownMotionEvent();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // Down at 100 and up at 250 gives UP; up at 40 gives DOWN; up at 100 gives STOP.
                ScrollState state = scrollY > downScrollY ? ScrollState.UP
                        : scrollY < downScrollY ? ScrollState.DOWN : ScrollState.STOP;
                callbacks.onUpOrCancelMotionEvent(state);
                break;
            default:
                break;
        }
    }

    void onScrolled(int scrollY) {
        // lastScrollY starts at 0, so a first offset of 0 is never reported.
        if (callbacks == null || scrollY == lastScrollY) return;
        lastScrollY = scrollY;
        callbacks.onScrollChanged(scrollY, firstScroll, dragging);
        firstScroll = false;
    }
}
