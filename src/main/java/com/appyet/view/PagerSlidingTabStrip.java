/*
 * Draws a tab row for a ViewPager inside a sideways scroll view. setViewPager builds one text tab
 * per page and registers a listener. On every scroll that listener stores the page and fraction,
 * scrolls the row to keep the tab in view, redraws, and forwards the callback to the listener set
 * through the strip. onDraw then paints the underline, the indicator moving between the current
 * and next tab, and the dividers, all from those stored values. Line setters only redraw, while
 * text setters restyle the tabs already built.
 */
package com.appyet.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.core.util.DensityUtils;

/**
 * The tabs of a ViewPager's pages, one per page title, sharing the strip's width (it scrolls sideways
 * when they don't fit). A line under the selected tab follows the pager as it scrolls, over an
 * underline along the strip; dividers part the tabs. Tapping a tab shows its page.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
    private final LinearLayout tabs;
    private final Paint paint = new Paint();
    private ViewPager pager;
    private ViewPager.OnPageChangeListener listener;
    /**
     * Page index and fraction from the last scroll callback; onDraw reads them to place the
     * indicator.
     */
    private int position;
    private float offset;
    private int indicatorColor = 0xFF666666;
    /**
     * Heights and paddings are in pixels, as the setters take them.
     */
    private int indicatorHeight = 8;
    private int underlineColor = 0x1A000000;
    private int underlineHeight = 2;
    private int dividerColor = 0x1A000000;
    private int dividerPadding = 12;
    private int textColor = 0xFF666666;
    private int textSize = 24;
    private boolean allCaps = true;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stretches the tab row to at least the strip's width, so the weighted tabs share any
        // extra space.
        setFillViewport(true);
        // Scroll views skip onDraw by default; without this the lines would never be drawn.
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        tabs = new LinearLayout(context);
        addView(tabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Shows the pager's pages as tabs and follows its scrolling from now on. */
    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        pager.addOnPageChangeListener(new PageListener());
        tabs.removeAllViews();
        // The pager must already have its adapter; its count and titles are read once here, so
        // later adapter changes need another call.
        PagerAdapter adapter = pager.getAdapter();
        int padding = DensityUtils.dpToPx(getContext(), 12);
        for (int i = 0; i < adapter.getCount(); i++) {
            final int page = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setPadding(padding, 0, padding, 0);
            tab.setOnClickListener(v -> pager.setCurrentItem(page));
            // Each tab wraps its title but carries weight 1, so leftover width is split equally;
            // when the titles are wider than the strip, the row overflows and scrolls.
            tabs.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }
        // Places the indicator on the current page before any scroll has been reported.
        position = pager.getCurrentItem();
        // Tabs built here get the current text style, because earlier text setters had no tabs to
        // style.
        styleTabs();
    }

    /** Hears the pager's page changes through the strip. */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void setIndicatorColor(int color) {
        indicatorColor = color;
        // Line styles are read only in onDraw, so a redraw is all these setters need.
        invalidate();
    }

    public void setIndicatorHeight(int px) {
        indicatorHeight = px;
        invalidate();
    }

    public void setUnderlineColor(int color) {
        underlineColor = color;
        invalidate();
    }

    public void setUnderlineHeight(int px) {
        underlineHeight = px;
        invalidate();
    }

    public void setDividerColor(int color) {
        dividerColor = color;
        invalidate();
    }

    public void setDividerPadding(int px) {
        dividerPadding = px;
        invalidate();
    }

    public void setTextColor(int color) {
        textColor = color;
        // Text styles live on the tab views, so each change is reapplied to every tab.
        styleTabs();
    }

    public void setTextSize(int px) {
        textSize = px;
        styleTabs();
    }

    public void setAllCaps(boolean allCaps) {
        this.allCaps = allCaps;
        styleTabs();
    }

    private void styleTabs() {
        for (int i = 0; i < tabs.getChildCount(); i++) {
            TextView tab = (TextView) tabs.getChildAt(i);
            tab.setTextColor(textColor);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            tab.setAllCaps(allCaps);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = tabs.getChildCount();
        if (count == 0) {
            return;
        }
        int height = getHeight();
        paint.setColor(underlineColor);
        // Uses the row's width, not the strip's, in the row's coordinates that the scrolled canvas
        // shares, so the underline spans every tab.
        canvas.drawRect(0, height - underlineHeight, tabs.getWidth(), height, paint);
        View tab = tabs.getChildAt(position);
        float left = tab.getLeft();
        float right = tab.getRight();
        // Moves each edge toward the next tab's by the scroll fraction. Example: a tab at 0–100
        // and the next at 100–250 with offset 0.4 give left 40 and right 160. The last page has no
        // next tab, so its indicator stays put.
        if (offset > 0 && position + 1 < count) {
            View next = tabs.getChildAt(position + 1);
            left += offset * (next.getLeft() - left);
            right += offset * (next.getRight() - right);
        }
        paint.setColor(indicatorColor);
        canvas.drawRect(left, height - indicatorHeight, right, height, paint);
        paint.setColor(dividerColor);
        for (int i = 0; i < count - 1; i++) {
            int x = tabs.getChildAt(i).getRight();
            // One-pixel dividers at each tab's right edge except the last, inset by the divider
            // padding at top and bottom.
            canvas.drawRect(x, dividerPadding, x + 1, height - dividerPadding, paint);
        }
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int page, float pageOffset, int pageOffsetPixels) {
            // Only this callback moves the indicator; onPageSelected just forwards.
            position = page;
            offset = pageOffset;
            View tab = tabs.getChildAt(page);
            // Guards against pages beyond the tabs built, such as pages added after setViewPager.
            if (tab != null) {
                // keeps the selected tab in view, a tab's width from the strip's start
                scrollTo(tab.getLeft() + (int) (pageOffset * tab.getWidth()) - tab.getWidth(), 0);
            }
            invalidate();
            if (listener != null) listener.onPageScrolled(page, pageOffset, pageOffsetPixels);
        }

        @Override
        public void onPageSelected(int page) {
            if (listener != null) listener.onPageSelected(page);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (listener != null) listener.onPageScrollStateChanged(state);
        }
    }
}
