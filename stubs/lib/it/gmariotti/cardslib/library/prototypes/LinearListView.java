package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.widget.LinearLayout;

/** Stand-in for cardslib's LinearListView: the vertical row list of a CardWithList. */
public class LinearListView extends LinearLayout {
    /**
     * Takes rows only through addView; cardslib's LinearListView fills itself from an adapter.
     */
    public LinearListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }
}
