/*
 * Passed to onUpOrCancelMotionEvent; STOP means the offset ended where the touch began.
 */
package com.appyet.view.observablescrollview;

/** Which way the content moved during one touch: UP towards the list's end, DOWN back towards its start. */
public enum ScrollState {
    STOP, UP, DOWN
}
