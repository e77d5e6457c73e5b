/*
 * Implemented by screens that react once a sheet action is done.
 */
package app.feed.dialog;

/** Told when an action was taken in a bottom sheet. */
public interface SheetListener {
    void onSheetAction();
}
