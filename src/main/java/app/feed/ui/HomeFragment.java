/*
 * Builds the home list from the database's modules and feeds, one row per module between two
 * divider rows, and shows it in a RecyclerView through HomeListAdapter2. Tapping a row that is not
 * a divider asks MainActivity to open that module. refresh() rebuilds every row from the database
 * and hands the whole list to the adapter to replace its own.
 */
package app.feed.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.Module;
import com.computer.science.information.technology.programming.languages.technical.books.R;

import app.feed.ui2.HomeListAdapter2;

import java.util.ArrayList;
import java.util.List;

/** The home screen: one row per module, with its feeds' icons and its unread count. */
public class HomeFragment extends Fragment {

    /** A row of the home list; the divider rows first and last have no module id. */
    public static class ModuleItem {
        /**
         * Null for dividers; HomeDiffCallback2 matches rows on this together with isDivider.
         */
        public Long moduleId;
        public boolean isDivider;
        public String type;
        public String guid;
        public String title;
        /** the badge text: the module's unread count, null when there is none */
        public String statusLabel;
        /** the thumbnails' image URIs, best first */
        public List<String> tags;
    }

    private ApplicationContext mAppContext;
    private HomeListAdapter2 mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be set before loadItems, which reads the database through it.
        mAppContext = (ApplicationContext) requireActivity().getApplicationContext();
        View view = inflater.inflate(R.layout.home, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.home_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = new HomeListAdapter2(mAppContext, loadItems(), R.layout.home_list_item, false);
        // Stable ids have to be set before setAdapter, which registers an observer; RecyclerView
        // refuses the change once one is registered.
        mAdapter.setHasStableIds(true);
        recyclerView.setAdapter(mAdapter);
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener((parent, position, v) -> {
            ModuleItem item = mAdapter.getItem(position);
            // The position may point at one of the two divider rows, which open nothing.
            if (!item.isDivider) {
                ((MainActivity) requireActivity()).openModule(item.type, item.moduleId, item.guid, true, false);
            }
        });
        return view;
    }

    /** Reads the rows again, for new unread counts. */
    public void refresh() {
        // The adapter is null until onCreateView has run, so an early refresh does nothing.
        if (mAdapter != null) {
            mAdapter.replaceItems(loadItems());
        }
    }

    private List<ModuleItem> loadItems() {
        // All feeds are read once and scanned for each module, so a row's icons come in the order
        // getFeeds returns them.
        List<Feed> feeds = mAppContext.database.getFeeds();
        List<ModuleItem> items = new ArrayList<ModuleItem>();
        items.add(newDivider());
        for (Module module : mAppContext.database.getModules()) {
            ModuleItem item = new ModuleItem();
            item.moduleId = module.getModuleId();
            item.type = module.getType();
            item.guid = module.getGuid();
            item.title = module.getName();
            // A count of zero leaves the badge null instead of showing 0.
            long unread = mAppContext.database.getUnreadCount(module.getModuleId());
            item.statusLabel = unread > 0 ? String.valueOf(unread) : null;
            item.tags = new ArrayList<String>();
            for (Feed feed : feeds) {
                // Feeds without a favicon add no thumbnail, so a module with no such feeds gets an
                // empty list, not null.
                if (feed.getModuleId() == module.getModuleId() && feed.getFavIcon() != null) {
                    item.tags.add(feed.getFavIcon());
                }
            }
            items.add(item);
        }
        items.add(newDivider());
        return items;
    }

    private static ModuleItem newDivider() {
        ModuleItem divider = new ModuleItem();
        divider.isDivider = true;
        return divider;
    }
}
