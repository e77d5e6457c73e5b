package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

/** Stand-in for cardslib's CardViewNative: a CardView that draws a Card, its header over its body. */
public class CardViewNative extends CardView {
    private Card mCard;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Card getCard() {
        return mCard;
    }

    public void setCard(Card card) {
        mCard = card;
        removeAllViews();
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        CardHeader header = card.getCardHeader();
        if (header != null) {
            View headerView = LayoutInflater.from(getContext()).inflate(header.getInnerLayout(), content, false);
            content.addView(headerView);
            header.setupInnerViewElements(content, headerView);
        }
        // The body gets the column as both arguments, with no inner layout inflated; cardslib
        // inflates the card's inner layout and passes that as view.
        card.setupInnerViewElements(content, content);
        addView(content);
    }

    /** Shows another card in this view, in place of the one it has. */
    public void replaceCard(Card card) {
        setCard(card);
    }
}
