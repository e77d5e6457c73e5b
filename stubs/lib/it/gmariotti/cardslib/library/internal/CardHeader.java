package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** Stand-in for cardslib's CardHeader: a title and the layout CardViewNative inflates for it. */
public class CardHeader {
    protected Context mContext;
    protected int mInnerLayout;
    protected String mTitle;

    public CardHeader(Context context, int innerLayout) {
        mContext = context;
        mInnerLayout = innerLayout;
    }

    /**
     * Stored but never drawn here; cardslib's header puts it in its title view.
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    public int getInnerLayout() {
        return mInnerLayout;
    }

    /** Binds the inflated header layout, view; the subclasses draw their title and icon here. */
    public void setupInnerViewElements(ViewGroup parent, View view) {
    }
}
