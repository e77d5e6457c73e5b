/*
 * Holds the full list of home rows and a HomeListAdapter built from a copy of it. search narrows
 * what the adapter shows without touching items, so an empty query brings every row back.
 * HomeItem's equals and hashCode cover every field a row shows, and HomeDiffCallback relies on
 * this to see content changes.
 */
package app.feed.ui;

import android.text.TextUtils;

import com.appyet.context.ApplicationContext;

import app.feed.ui2.HomeListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/** Keeps the home rows and the HomeListAdapter that shows them, and filters them by a search query. */
public class HomePresenter {

    /** A home row: type "_HEADER", "_GROUP", "_SEARCH" or a module's type for an item row. */
    public static class HomeItem {
        public String type;
        public String title;
        public String subtitle;
        public String badgeText;
        public boolean selected;
        /** the thumbnails' image URIs, best first */
        public List<String> thumbnailUrls;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof HomeItem)) return false;
            HomeItem other = (HomeItem) o;
            // Every field takes part, so a change to selected or to the thumbnails alone counts as
            // changed content.
            return selected == other.selected && Objects.equals(type, other.type) && Objects.equals(title, other.title)
                    && Objects.equals(subtitle, other.subtitle) && Objects.equals(badgeText, other.badgeText)
                    && Objects.equals(thumbnailUrls, other.thumbnailUrls);
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, title, subtitle, badgeText, selected, thumbnailUrls);
        }
    }

    public final List<HomeItem> items;
    public final HomeListAdapter adapter;

    public HomePresenter(ApplicationContext context, List<HomeItem> items, int layoutId, boolean hasTabBar) {
        this.items = items;
        // The adapter starts from a copy, so changes to the adapter's list leave items as it was.
        adapter = new HomeListAdapter(context, this, new ArrayList<HomeItem>(items), layoutId, hasTabBar,
                context.themeManager.isDarkTheme());
    }

    /**
     * Shows the rows whose title holds the query (any case), all of them for null or empty. The
     * header and search rows always stay, so the search box can be cleared again.
     */
    public void search(String query) {
        List<HomeItem> found = new ArrayList<HomeItem>();
        for (HomeItem item : items) {
            // Example: the query "tech" keeps titles "Tech News" and "Biotech" plus the header and
            // search rows. A group row stays only when its title matches, and a row with a null
            // title stays only through its type.
            if (TextUtils.isEmpty(query) || "_HEADER".equals(item.type) || "_SEARCH".equals(item.type)
                    || (item.title != null && item.title.toLowerCase(Locale.getDefault()).contains(query.toLowerCase(Locale.getDefault())))) {
                found.add(item);
            }
        }
        adapter.setItems(found);
    }
}
