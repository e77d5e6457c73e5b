package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.List;

/**
 * Stand-in for cardslib's CardWithList: a card with a header and one row per ListObject. init()
 * builds them from the subclass; the body is a LinearListView whose rows come from
 * getChildLayoutId / setupChildView, and a row click reaches its object's OnItemClickListener.
 */
public abstract class CardWithList extends Card {
    protected List<ListObject> mChildren;

    public CardWithList(Context context) {
        super(context);
    }

    public void init() {
        mCardHeader = initCardHeader();
        initCard();
        // A null list from initChildren is kept, so setupInnerViewElements then throws; cardslib's
        // init() swaps null for an empty list.
        mChildren = initChildren();
    }

    public abstract CardHeader initCardHeader();

    public abstract void initCard();

    public abstract List<ListObject> initChildren();

    public abstract View setupChildView(int childPosition, ListObject object, View convertView, ViewGroup parent);

    public abstract int getChildLayoutId();

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        // A new list is made and added on every call; cardslib instead fills the LinearListView
        // inside the card's inflated inner layout.
        final LinearListView list = new LinearListView(getContext());
        for (int i = 0; i < mChildren.size(); i++) {
            final int position = i;
            final ListObject object = mChildren.get(i);
            View row = LayoutInflater.from(getContext()).inflate(getChildLayoutId(), list, false);
            row = setupChildView(position, object, row, list);
            row.setOnClickListener(v -> {
                if (object.getOnItemClickListener() != null) {
                    object.getOnItemClickListener().onItemClick(list, v, position, object);
                }
            });
            list.addView(row);
        }
        parent.addView(list);
    }

    /** A row of the card. */
    public interface ListObject {
        OnItemClickListener getOnItemClickListener();
    }

    public interface OnItemClickListener {
        void onItemClick(LinearListView parent, View view, int position, ListObject object);
    }

    public static class DefaultListObject implements ListObject {
        protected Card mParentCard;
        protected OnItemClickListener mOnItemClickListener;

        public DefaultListObject(Card parentCard) {
            mParentCard = parentCard;
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            mOnItemClickListener = listener;
        }

        @Override
        public OnItemClickListener getOnItemClickListener() {
            return mOnItemClickListener;
        }
    }
}
