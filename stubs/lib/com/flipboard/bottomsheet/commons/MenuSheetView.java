package com.flipboard.bottomsheet.commons;

import android.content.Context;
import android.graphics.Color;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import java.util.List;

/**
 * Stand-in for the bottom-sheet menu view library (no registry serves it): a view listing a menu
 * resource's items as rows (each row's id is its item's), under an optional title, that reports a
 * tapped row's item to its listener.
 */
public class MenuSheetView extends LinearLayout {
    /** How the items are laid out: one row each. */
    public enum MenuType { LIST }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final OnMenuItemClickListener listener;
    private final boolean dark;

    /**
     * mode is ignored, so the items are always one row each. The library's MenuType also has GRID.
     */
    public MenuSheetView(Context context, MenuType mode, CharSequence title, OnMenuItemClickListener listener, boolean dark) {
        super(context);
        setOrientation(VERTICAL);
        this.listener = listener;
        this.dark = dark;
        if (title != null) addView(row(title));
    }

    /** Lists the menu's visible items, less those with the given ids. */
    public void inflateMenu(int menuRes, List<Integer> leaveOut) {
        MenuBuilder menu = new MenuBuilder(getContext());
        new MenuInflater(getContext()).inflate(menuRes, menu);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (!item.isVisible() || leaveOut.contains(item.getItemId())) continue;
            TextView row = row(item.getTitle());
            row.setId(item.getItemId());
            row.setOnClickListener(v -> listener.onMenuItemClick(item));
            addView(row);
        }
    }

    private TextView row(CharSequence text) {
        TextView row = new TextView(getContext());
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        row.setTextSize(16);
        row.setTextColor(dark ? Color.WHITE : Color.BLACK);
        row.setText(text);
        return row;
    }
}
