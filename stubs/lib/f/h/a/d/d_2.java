package f.h.a.d;

import android.content.Context;
import android.graphics.Color;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import java.util.List;

/**
 * Stand-in for the bottom-sheet menu view library (no registry serves it), under the names the
 * app calls: a view listing a menu resource's items as rows (each row's id is its item's),
 * under an optional title, that reports a tapped row's item to its listener.
 */
public class d_2 extends LinearLayout {
    /** How the items are laid out: one row each. */
    public enum c_2 { LIST }

    public interface d_3 {
        boolean onMenuItemClick(MenuItem item);
    }

    private final d_3 listener;
    private final boolean dark;

    public d_2(Context context, c_2 mode, CharSequence title, d_3 listener, boolean dark) {
        super(context);
        setOrientation(VERTICAL);
        this.listener = listener;
        this.dark = dark;
        if (title != null) addView(row(title));
    }

    /** Lists the menu's visible items, less those with the given ids. */
    public void g(int menuRes, List<Integer> leaveOut) {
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
