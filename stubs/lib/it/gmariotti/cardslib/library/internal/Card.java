package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for cardslib's Card (the library is not served): a card's context, its header and the
 * hook that fills the card's body; CardViewNative draws it.
 */
public class Card {
    protected Context mContext;
    protected CardHeader mCardHeader;

    /**
     * Keeps no inner layout, unlike cardslib's Card, whose constructor sets a default one.
     */
    public Card(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public CardHeader getCardHeader() {
        return mCardHeader;
    }

    /** Fills the card's body, parent, below the header; a plain card has none. */
    public void setupInnerViewElements(ViewGroup parent, View view) {
    }
}
