/*
 * Bottom sheet behavior with no changes of its own.
 */
package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/** The behavior of MainActivity's bottom sheet, which the screens watch for it to hide or collapse. */
public class BottomSheetBehaviorEx extends BottomSheetBehavior<View> {
    /**
     * This constructor lets a layout name the class as a behavior, because CoordinatorLayout
     * creates behaviors reflectively with exactly these arguments.
     */
    public BottomSheetBehaviorEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
