/*
 * Adds nothing to BottomSheetDialog but a type of its own; the theme goes straight to the base
 * dialog.
 */
package app.feed.dialog;

import android.content.Context;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/** The bottom sheet of an item's actions. */
public class ItemBottomSheetDialog extends BottomSheetDialog {
    public ItemBottomSheetDialog(Context context, int theme) {
        super(context, theme);
    }
}
