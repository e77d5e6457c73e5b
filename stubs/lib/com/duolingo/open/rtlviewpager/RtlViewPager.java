package com.duolingo.open.rtlviewpager;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Stand-in for the RtlViewPager library (no registry serves it): a ViewPager whose pages run from
 * right to left in a right-to-left locale. Callers keep the adapter's own positions (adapter, current
 * item, page listeners); only the order on screen is turned round.
 */
public class RtlViewPager extends ViewPager {
    private final boolean rtl;
    private PagerAdapter adapter;

    public RtlViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        rtl = context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    private int turn(int position) {
        return rtl && adapter != null ? adapter.getCount() - 1 - position : position;
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        this.adapter = adapter;
        super.setAdapter(rtl && adapter != null ? new Reversed(adapter) : adapter);
        if (rtl && adapter != null) super.setCurrentItem(turn(0), false);
    }

    @Override
    public PagerAdapter getAdapter() {
        return adapter;
    }

    @Override
    public int getCurrentItem() {
        return turn(super.getCurrentItem());
    }

    /**
     * Only this one-argument form is turned round here; setCurrentItem(int, boolean) goes to
     * ViewPager with on-screen positions. The library maps both forms, and it also unwraps
     * listeners on removeOnPageChangeListener, which this class leaves as ViewPager's.
     */
    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(turn(item));
    }

    @Override
    public void addOnPageChangeListener(final OnPageChangeListener listener) {
        super.addOnPageChangeListener(!rtl ? listener : new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                // on screen the page to the right of `position` is the one before it
                if (offset > 0) listener.onPageScrolled(turn(position + 1), 1 - offset, getWidth() - offsetPixels);
                else listener.onPageScrolled(turn(position), 0, 0);
            }

            @Override
            public void onPageSelected(int position) {
                listener.onPageSelected(turn(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                listener.onPageScrollStateChanged(state);
            }
        });
    }

    /** The caller's adapter with its pages in reverse order. */
    private class Reversed extends PagerAdapter {
        private final PagerAdapter pages;

        Reversed(PagerAdapter pages) {
            this.pages = pages;
            pages.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getCount() {
            return pages.getCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return pages.isViewFromObject(view, object);
        }

        @Override
        public void startUpdate(ViewGroup container) {
            pages.startUpdate(container);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return pages.instantiateItem(container, turn(position));
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            pages.destroyItem(container, turn(position), object);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            pages.setPrimaryItem(container, turn(position), object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            pages.finishUpdate(container);
        }

        @Override
        public int getItemPosition(Object object) {
            int position = pages.getItemPosition(object);
            return position < 0 ? position : turn(position);
        }
    }
}
