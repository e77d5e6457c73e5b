/*
 * Shows a paged list of feed items for one display mode taken from the fragment arguments, from a
 * single module to a search or a live preview of a feed link, and runs item actions on it.
 * RefreshTask loads modules, feeds and the first page off the UI thread and publishes feed tables
 * to the application's feed cache; setupLayout then picks row layouts and a column count.
 * Scrolling on runs LoadMoreTask for 50 rows at a time, and insertAdSlots spreads null ad rows
 * through each batch. onCreate must run before onActivityCreated; onResume and onPause attach and
 * remove the download receiver and bottom-sheet callback.
 */
package app.feed.ui;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SearchRecentSuggestionsProvider;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.BottomSheetBehaviorEx;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.computer.science.information.technology.programming.languages.technical.books.R;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import app.core.helper.BackgroundTask;
import app.core.util.DensityUtils;
import app.core.helper.MenuIconTinter;
import app.core.text.NameFormatter;
import app.core.model.Constants.DisplayType;
import app.core.model.Constants.ScreenType;
import app.feed.data.ConfigurationHelper;
import app.feed.dialog.ItemBottomSheetDialog;
import app.feed.dialog.SheetListener;
import app.feed.model.FeedGroup;
import app.feed.parser.xml.AtomParser;
import app.feed.parser.xml.ParseResult;
import app.feed.parser.xml.RdfParser;
import app.feed.parser.xml.RssParser;
import app.feed.receiver.CallbackReceiver;
import app.feed.receiver.ReceiverCallback;
import app.feed.ui2.FeedItemAdapter;
import app.core.util.ColorUtils;
import app.core.util.ErrorLogger;
import com.flipboard.bottomsheet.commons.MenuSheetView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FeedItemListFragment extends Fragment implements ReceiverCallback, SearchView.OnQueryTextListener, SearchView.OnSuggestionListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks, SheetListener, SpeedDialogFragment.Listener {

    public static final Uri pixelUri = Uri.parse("assets://html/pixel.webp");
    /**
     * Saved layout-manager scroll state, filled in onPause, onSaveInstanceState,
     * onViewStateRestored and before an orientation rebuild; setupLayout applies it to the next
     * GridLayoutManager it creates and then clears it, so it is restored only once.
     */
    public Parcelable mListState;
    public TabLayout mTabLayout;
    public RelativeLayout mTabFrame;
    public Module mModule;
    /**
     * Id of the row to return to: onConfigurationChanged takes it from the first completely
     * visible row, and scrollToLastPosition reads it and resets it to null in every case.
     */
    public Long mScrollItemId;
    public DisplayType mDisplayType;
    public String mSearchTerm;
    public TextView mAppBarSearch;
    public AppBarLayout mAppBarLayout;
    public EndlessScrollListener mScrollListener;
    /**
     * Row count RefreshTask asks for and the base offset for LoadMoreTask; it is 50 unless the
     * adapter already holds more rows, in which case it becomes that count, so a reload keeps
     * everything paged in so far.
     */
    public long mPageSize;
    public String mPreviewLink;
    public String mPreviewTitle;
    public List<String> mPreviewImages;
    /**
     * Current state refresh; reloadItemStates starts a new one only while this is null or
     * finished, and the task sets it back to null when it ends.
     */
    public ItemStateTask mItemStateTask;
    public ApplicationContext mAppContext;
    public SearchView mSearchView;
    public FeedItemAdapter mAdapter;
    public TextView mEmptyView;
    public CallbackReceiver mDownloadReceiver;
    public ObservableRecyclerView mRecyclerView;
    /**
     * Current full reload, guarded the same way by reloadItems and set back to null at the end of
     * RefreshTask.onPostExecute.
     */
    public RefreshTask mLoadTask;
    public ItemListListener mListener;
    /**
     * Feeds by id, rebuilt by RefreshTask and given to the adapter; the same table object is
     * published as feedCache.feedsById, so the preview feed added there with id -1 also appears
     * here.
     */
    public Hashtable<Long, Feed> mFeedsById;
    /**
     * Modules by id from the last RefreshTask; mModule is looked up in it from mModuleId.
     */
    public Hashtable<Long, Module> mModulesById;
    public int mCardWidth;
    public MultiSwipeRefreshLayout mSwipeRefresh;
    public MainActivity mMainActivity;
    /**
     * Set from 0 dp in onCreate; setupLayout and insertAdSlots add twice this value to their
     * screen-width thresholds.
     */
    public int mEdgeSpacing;
    public int mGapSpacing;
    /**
     * Posts the one-second spinner stop in onRefresh.
     */
    public final Handler handler = new Handler();
    public Long mModuleId = null;
    public MenuItem mSearchMenuItem = null;
    public boolean mPauseOnScroll = false;
    public boolean mPauseOnFling = true;
    /**
     * Spinner requests since the last finishRefreshing; the delayed show takes effect only while
     * this is above zero, so a task that ends within 500 ms never shows the spinner.
     */
    public int mRefreshCount = 0;
    public int mLoadedCount = 0;
    /**
     * Orientation the current grid was built for; -1 until onActivityCreated reads the
     * configuration, then compared in onConfigurationChanged and onResume to spot a rotation.
     */
    public int mOrientation = -1;
    /**
     * Current page fetch; the scroll listener starts another only when this is null, pending or
     * finished.
     */
    public LoadMoreTask mLoadMoreTask = null;
    public boolean mHideTabStrip = true;
    /**
     * Count of 50-row pages fetched by LoadMoreTask since the last refresh, which resets it to 0;
     * also handed to the host activity in openItemList.
     */
    public int mPageNumber = 0;
    /**
     * While true LoadMoreTask skips its query; RefreshTask clears it, and LoadMoreTask sets it
     * once a page comes back empty or shorter than 50 rows.
     */
    public boolean mNoMoreItems = true;
    /**
     * Set by onPause so the next onResume runs reloadItemStates once and clears it again.
     */
    public boolean mPaused = false;
    /**
     * onResume posts the first updateRunnable through this handler, and onPause drops everything
     * queued on it.
     */
    public Handler uiHandler = new Handler();
    /**
     * Runs updateVisibleItems, which posts this runnable again on the root view one second later.
     */
    public final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            updateVisibleItems();
        }
    };
    /**
     * Added to the activity's bottom sheet in onResume and removed in onPause; whenever that sheet
     * ends hidden or collapsed, the list reloads, and any error is only logged.
     */
    public BottomSheetBehavior.BottomSheetCallback mBottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            try {
                if (newState == BottomSheetBehavior.STATE_HIDDEN || newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    reloadItems();
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }
    };

    /**
     * Passes the sheet action straight to the host activity.
     */
    @Override
    public void onSheetAction() {
        mMainActivity.handleSheetAction();
    }

    /**
     * Applies a new layout name by rebuilding adapter and grid from the rows already loaded.
     * insertAdSlots in orientation mode strips every null row, the top one included, and spreads
     * ad slots for the new column count, so the top null row is put back at index 0 afterwards.
     * Detaching adapter and layout manager first makes setupLayout, called with needInit and
     * forceReset, build a fresh FeedItemAdapter and GridLayoutManager instead of reusing the old
     * ones.
     */
    @Override
    public void onLayoutSelected(String layout) {
        mModule.setLayout(layout);
        List<FeedItem> items = mAdapter.getItems();

        if (!mAppContext.noAds) {
            insertAdSlots(items, true, false);
            items.add(0, null);
        }
        mRecyclerView.setAdapter(null);
        mRecyclerView.setLayoutManager(null);
        setupLayout(true, items, false, true);

        if (mAdapter.getItemCount() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        } else {
            mEmptyView.setVisibility(View.GONE);
            if (mRecyclerView.getAdapter() == null) mRecyclerView.setAdapter(mAdapter);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returning false from these SearchView callbacks leaves the widget's default handling in
     * place.
     */
    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        return false;
    }

    @Override
    public boolean onClose() {
        return false;
    }

    public boolean k() {
        return false;
    }

    /**
     * Implemented by the host activity, which onAttach casts to this type; it receives the loaded
     * rows, the module, the display mode, the search term and the paging state together with the
     * tapped position.
     */
    public interface ItemListListener {

        void onItemSelected(List<FeedItem> items, Module module, DisplayType displayType, String searchTerm, int pageNumber, boolean noMoreItems, int position, Long moduleId);
    }

    @Override
    public void onDownMotionEvent() {
    }

    /**
     * Records the query in recent suggestions under the authority built from the package name plus
     * ".suggestion.provider", then replaces the main content with a new search-mode instance of
     * this fragment on the back stack. commitAllowingStateLoss lets the transaction go through
     * even after the activity has saved its state. The expanded search action view is collapsed
     * last so the toolbar returns to its normal state.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(), getActivity().getPackageName() + ".suggestion.provider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
        suggestions.saveRecentQuery(query, null);

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        FeedItemListFragment fragment = new FeedItemListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("DisplayType", "Search");
        // The All view has no module id to pass.
        if (mModuleId != null) bundle.putLong("ModuleId", mModuleId);
        bundle.putString("SearchTerm", query);
        bundle.putBoolean("HideTabStrip", true);
        fragment.setArguments(bundle);
        fragment.setRetainInstance(true);

        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();

        //collapse searchview
        if (mSearchMenuItem != null && mSearchMenuItem.isActionViewExpanded()) {
            mSearchMenuItem.collapseActionView();
        }

        return true;
    }

    /**
     * Copies the tapped suggestion into the search field with submit set to true, which leads the
     * SearchView to call onQueryTextSubmit with that text.
     */
    @Override
    public boolean onSuggestionClick(int position) {
        String query = getSuggestionText(position);
        mSearchView.setQuery(query, true);
        return true;
    }

    /**
     * Reloads from the local database at once and hides the pull spinner after one second whatever
     * the sync does. Outside preview it then syncs: a Feed module syncs only itself, otherwise a
     * full sync starts only when getSyncCount reports none running, and while one runs the user
     * just sees the started toast again.
     */
    @Override
    public void onRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSwipeRefresh.setRefreshing(false);
            }
        }, 1000L);
        reloadItems();

        if (mDisplayType != DisplayType.Preview) {
            if (mModule != null && mModule.getType().equals("Feed")) {
                syncModule();
            } else if (mAppContext.getSyncCount() == 0) {
                Toast.makeText(mAppContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                mAppContext.syncManager.syncAll(true);
            } else {
                Toast.makeText(mAppContext, R.string.sync_started, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Download broadcasts arrive here through CallbackReceiver; the list reloads only while the
     * fragment is visible, and errors are logged.
     */
    @Override
    public void onReceive(Intent intent) {
        try {
            if (isVisible()) reloadItems();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    /**
     * An upward scroll hides the bottom bar and the media controller, a downward one shows them;
     * each call acts only when the bar is currently in the other state.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (mMainActivity.isBottomBarShown()) {
                mMainActivity.hideBottomBar(null);
                mAppContext.mediaManager.hideController();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mMainActivity.isBottomBarShown()) {
                mMainActivity.showBottomBar(null);
                mAppContext.mediaManager.showController();
            }
        }
    }

    /**
     * Full reload: onPreExecute resets paging on the UI thread, doInBackground rebuilds the module
     * and feed tables and fetches the first mPageSize rows for the display mode, and onPostExecute
     * binds them, reusing the adapter when one is attached.
     */
    public class RefreshTask extends BackgroundTask<Void, Void, Void> {

        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            mEmptyView.setVisibility(View.GONE);
            showRefreshSpinnerDelayed();
            // Paging starts again from page 0 and further load-mores are allowed again.
            mPageNumber = 0;
            mNoMoreItems = false;

            if (mScrollListener != null) mScrollListener.reset();

            // Keeps what has been paged in so far: with 120 rows in the adapter the reload asks
            // for 120; with 30 rows, or no adapter, it asks for 50.
            if (mAdapter != null && mAdapter.getItemCount() > 50L) {
                mPageSize = mAdapter.getItemCount();
            } else {
                mPageSize = 50L;
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Refills the module table from the database; mModule then follows mModuleId and
                // is null when no id is set.
                List<Module> modules = mAppContext.database.getModules();

                if (mModulesById == null)
                    mModulesById = new Hashtable<Long, Module>();
                if (modules != null) {
                    for (Module channel : modules) {
                        mModulesById.put(channel.getModuleId(), channel);
                    }
                } else {
                    mModulesById.clear();
                }

                if (mModuleId != null) {
                    mModule = mModulesById.get(mModuleId);
                } else {
                    mModule = null;
                }

                // The feed list is shared through the application's feed cache. Each feed is
                // matched by Guid against the metadata module-feed entries, the first match wins,
                // and a feed with no match gets no entry in moduleFeedsById, which the delete
                // checks in this class treat as deletable.
                List<Feed> feeds = mAppContext.database.getFeeds();
                mAppContext.feedCache.feeds = feeds;

                if (mFeedsById == null) {
                    mFeedsById = new Hashtable<Long, Feed>();
                }

                if (mAppContext.feedCache.moduleFeedsById == null) {
                    mAppContext.feedCache.moduleFeedsById = new Hashtable<Long, MetadataModuleFeed>();
                } else {
                    mAppContext.feedCache.moduleFeedsById.clear();
                }

                if (feeds != null) {
                    for (Feed feed : feeds) {
                        mFeedsById.put(feed.getFeedId(), feed);
                        // Metadata
                        for (MetadataModuleFeed moduleFeed : mAppContext.metadata.MetadataModuleFeeds) {
                            if (moduleFeed.Guid.equals(feed.getGuid())) {
                                mAppContext.feedCache.moduleFeedsById.put(feed.getFeedId(), moduleFeed);
                                break;
                            }
                        }
                    }
                } else {
                    mFeedsById.clear();
                }

                mAppContext.feedCache.feedsById = mFeedsById;

                // Sequence for the ids given to preview rows, starting at 0.
                long id = 0L;
                // Since onPreExecute set mPageNumber to 0, each branch asks for (0 + 1) *
                // mPageSize rows from offset 0.
                switch (mDisplayType) {
                    case Media:
                    case Module:
                        items = mAppContext.database.getFeedItemsByModule(mModuleId, (mPageNumber + 1) * mPageSize, 0L);
                        break;

                    case FeedGroup:
                        // The module's JSON data is parsed with Gson into a FeedGroup; a group
                        // with no feed ids leaves items null, which becomes an empty list further
                        // down.
                        FeedGroup feedGroup = new Gson().fromJson(mModule.getJsonData(), FeedGroup.class);
                        if (feedGroup != null && feedGroup.feedIds != null && feedGroup.feedIds.size() > 0) {
                            items = mAppContext.database.getFeedItemsByFeedGroup(feedGroup, (mPageNumber + 1) * mPageSize, 0L);
                        }
                        break;

                    case All:
                        items = mAppContext.database.getAllFeedItems(mPageSize * (mPageNumber + 1), 0L);
                        break;

                    case Search:
                        items = mAppContext.database.searchFeedItems(mSearchTerm, (mPageNumber + 1) * mPageSize, 0L);
                        break;

                    case FeedQuery:
                        items = mAppContext.feedCache.queryFeedItems(mModule, (mPageNumber + 1) * mPageSize, 0L);
                        break;

                    case Download:
                        // Downloads mode limits the query to rows with an enclosure that are not
                        // deleted, together with the ids returned by getDownloadedIds.
                        items = mAppContext.database.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", getDownloadedIds(), (mPageNumber + 1) * mPageSize, 0L);
                        break;

                    // Preview parses mPreviewLink directly: RSS first, Atom only if RSS gave null
                    // or Failed, RDF only if Atom did too, and each success tags the feed with the
                    // matching type.
                    case Preview:
                        Feed feed = new Feed();
                        feed.setLink(mPreviewLink);
                        try {
                            ParseResult feedResult = new RssParser(mAppContext).parse(feed);
                            if (feedResult != null && feedResult.getStatus() == ParseResult.Status.Success)
                                feedResult.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);

                            if (feedResult == null || feedResult.getStatus() == ParseResult.Status.Failed) {
                                feedResult = new AtomParser(mAppContext).parse(feed);
                                if (feedResult != null && feedResult.getStatus() == ParseResult.Status.Success)
                                    feedResult.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
                            }

                            if (feedResult == null || feedResult.getStatus() == ParseResult.Status.Failed) {
                                feedResult = new RdfParser(mAppContext).parse(feed);
                                if (feedResult != null && feedResult.getStatus() == ParseResult.Status.Success)
                                    feedResult.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
                            }

                            // Only a result that is not Failed and carries a feed with an item
                            // list gets past here; anything else reaches the break below with
                            // items still null.
                            if (feedResult != null && feedResult.getStatus() != ParseResult.Status.Failed && feedResult.getFeed() != null && feedResult.getFeed().getFeedItems() != null) {
                                // NoChange leaves no item list, and the list shows empty.
                                if (feedResult.getStatus() == ParseResult.Status.NoChange)
                                    break;

                                items = feedResult.getFeed().getFeedItems();
                                // A new Module gives setupLayout a non-null module, and
                                // setupLayout fills an empty layout name on it from the default
                                // layout setting.
                                mModule = new Module();

                                // The preview rows share a feed with id -1 carrying the link,
                                // title and first preview image; it goes into feedCache.feedsById,
                                // which is the same table as mFeedsById since the assignment
                                // above.
                                Feed previewFeed = new Feed();
                                previewFeed.setFeedId(-1L);
                                previewFeed.setLink(mPreviewLink);
                                previewFeed.setTitle(mPreviewTitle);
                                if (mPreviewImages != null && mPreviewImages.size() > 0)
                                    previewFeed.setImageLink(mPreviewImages.get(0));

                                mAppContext.feedCache.feedsById.put(previewFeed.getFeedId(), previewFeed);

                                // Each parsed row gets that feed and the next id from the
                                // sequence, so three rows get ids 0, 1 and 2, before the sync
                                // manager processes the whole batch.
                                for (FeedItem item : items) {
                                    item.setFeed(previewFeed);
                                    item.setFeedItemId(id);
                                    mAppContext.syncManager.attachFeed(previewFeed, item);
                                    id += 1L;
                                }

                                mAppContext.syncManager.processItems(items, false);
                                break;
                            }
                            break;
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                            break;
                        }

                    default:
                        break;
                }

                // From here on items is not null, so the flag reset, ad slots and top null row
                // also apply to an empty result.
                if (items == null) items = new ArrayList<FeedItem>();

                mLoadedCount = items.size();

                // Every row's flag is cleared to None before it is shown.
                if (items != null)
                    for (int i = 0; i < items.size(); i++) {
                        items.get(i).setFlag(FeedItem.FlagEnum.None);
                    }
                // Ad slots go in before the null row is added at index 0, so their positions count
                // from the first real row.
                if (!mAppContext.noAds) {
                    insertAdSlots(items, false, false);
                }

                // placeholder row at the top of the list
                items.add(0, null);

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return null;
        }

        /**
         * Runs on the UI thread and returns early if the fragment was detached while the query
         * ran.
         */
        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) return;

                finishRefreshing();

                // Only a fragment not hosted in TabHostFragment sets the toolbar title.
                if (!(getParentFragment() instanceof TabHostFragment)) updateTitle();

                // An adapter already attached to the RecyclerView just takes the new rows;
                // otherwise setupLayout builds a new adapter around them.
                if (mAdapter != null && mRecyclerView.getAdapter() != null) {
                    mAdapter.replaceItems(items);
                } else {
                    setupLayout(true, items, false, false);
                }

                // A count of 1 is the top null row alone, so nothing real was loaded and the empty
                // view replaces the list.
                if (mAdapter.getItemCount() == 1) {
                    mEmptyView.setVisibility(View.VISIBLE);
                    mRecyclerView.setVisibility(View.GONE);
                } else {
                    mEmptyView.setVisibility(View.GONE);
                    if (mRecyclerView.getAdapter() == null)
                        mRecyclerView.setAdapter(mAdapter);
                    mRecyclerView.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            // Cleared even after an early return or an error, so the next reloadItems can start a
            // new task.
            mLoadTask = null;
        }
    }

    /**
     * Deletes many rows at once, with an optional undo snackbar. Given a list, it deletes those
     * rows; given null, doInBackground loads up to 50000 rows of the current view and keeps the
     * ones that pass the filters. The undo action starts a second task over the same list with
     * showUndo false.
     */
    public class DeleteMultipleTask extends BackgroundTask<Void, Void, Void> {

        public List<FeedItem> loaded;
        public int deletedCount = 0;
        public final boolean showUndo;
        public List<FeedItem> items;
        public boolean onlyRead;
        public boolean hasList;

        /**
         * hasList records whether the caller supplied rows; with null, an empty list is made for
         * doInBackground to fill.
         */
        public DeleteMultipleTask(List<FeedItem> items, boolean showUndo, boolean onlyRead) {

            this.showUndo = showUndo;
            if (items == null) {
                this.items = new ArrayList<>();
                this.onlyRead = onlyRead;
                this.hasList = false;
            } else {
                this.items = items;
                this.onlyRead = onlyRead;
                this.hasList = true;
            }
        }

        private void undoDeleteAll(View v) {
            new DeleteMultipleTask(items, false, onlyRead).execute();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                showRefreshSpinnerDelayed();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {

            try {
                // Each display mode reuses the query RefreshTask runs, with a limit of 50000 rows
                // from offset 0.
                if (!hasList) {
                    switch (mDisplayType) {
                        case Media:
                        case Module:
                            loaded = mAppContext.database.getFeedItemsByModule(mModuleId, 50000L, 0L);
                            break;
                        case FeedGroup:
                            FeedGroup feedGroup = new Gson().fromJson(mModule.getJsonData(), FeedGroup.class);
                            if (feedGroup != null && feedGroup.feedIds != null && feedGroup.feedIds.size() > 0) {
                                loaded = mAppContext.database.getFeedItemsByFeedGroup(feedGroup, 50000L, 0L);
                            }
                            break;
                        case All:
                            loaded = mAppContext.database.getAllFeedItems(50000L, 0L);
                            break;
                        case Search:
                            loaded = mAppContext.database.searchFeedItems(mSearchTerm, 50000L, 0L);
                            break;
                        case FeedQuery:
                            loaded = mAppContext.feedCache.queryFeedItems(mModule, 50000L, 0L);
                            break;
                        case Download:
                            loaded = mAppContext.database.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", getDownloadedIds(), 50000L, 0L);
                            break;
                        default:
                            break;
                    }

                    // A loaded row is kept only if it is read when onlyRead is set, is not
                    // starred, and its feed has no metadata entry or allows deletion; with
                    // onlyRead true, a read, unstarred row whose feed metadata forbids deletion is
                    // left out.
                    for (FeedItem item : loaded) {
                        if (!onlyRead || item.getIsRead()) {
                            if (!item.getIsStar()) {
                                MetadataModuleFeed moduleFeed = mAppContext.feedCache.moduleFeedsById.get(item.getFeed().getFeedId());
                                if (moduleFeed == null || moduleFeed.IsAllowDelete) items.add(item);
                            }
                        }
                    }
                }

                if (items != null) {
                    // deletedCount is whatever deleteFeedItems returns and appears in the snackbar
                    // text.
                    deletedCount = mAppContext.database.deleteFeedItems(items, showUndo);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return null;
        }

        /**
         * With undo, the list reloads, unread counts refresh and a six-second snackbar shows the
         * count and the undo action; without undo, the list only reloads.
         */
        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) return;
                if (showUndo) {
                    reloadItems();
                    finishRefreshing();
                    mMainActivity.refreshUnreadCounts();
                    Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), deletedCount + " " + getResources().getString(R.string.deleted), 6000);
                    mAppContext.themeManager.styleSnackbar(snackbar);
                    snackbar.setAction(R.string.undo, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            undoDeleteAll(v);
                        }
                    });
                    snackbar.show();
                    mMainActivity.updateBanner();
                } else {
                    reloadItems();
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Deletes one row. deleteItem marks the row deleted before starting this task, and the
     * database delete runs only when the feed's metadata entry is missing or allows deletion.
     */
    public class DeleteItemTask extends BackgroundTask<Void, Void, Void> {

        public FeedItem item;
        public final boolean showUndo;

        public DeleteItemTask(FeedItem item, boolean showUndo) {

            this.item = item;
            this.showUndo = showUndo;
        }

        /**
         * Undo starts another task for the same row with showUndo false.
         */
        private void undoDelete(View v) {
            new DeleteItemTask(item, false).execute();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            showRefreshSpinnerDelayed();
        }

        @Override
        public Void doInBackground(Void... params) {

            try {
                MetadataModuleFeed moduleFeed = mAppContext.feedCache.moduleFeedsById.get(item.getFeed().getFeedId());
                if (moduleFeed == null || moduleFeed.IsAllowDelete) {
                    mAppContext.database.deleteFeedItem(item, showUndo);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) return;

            // The undo path takes the row out of the adapter at once and shows a six-second
            // snackbar; the other path reloads the whole list after half a second.
            if (showUndo) {

                mAdapter.removeItem(item);

                List<FeedItem> items = mAdapter.getItems();

                if (mAppContext.feedCache != null && items != null) items.remove(item);

                Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), "1 " + getResources().getString(R.string.deleted), 6000);
                mAppContext.themeManager.styleSnackbar(snackbar);
                snackbar.setAction(R.string.undo, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        undoDelete(v);
                    }
                });
                snackbar.show();
                mMainActivity.updateBanner();
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reloadItems();
                    }
                }, 500L);
            }

            // Both paths stop the spinner and refresh the activity's unread counts.
            finishRefreshing();
            mMainActivity.refreshUnreadCounts();
        }
    }

    // unsubscribe the module
    public class ClearModuleTask extends BackgroundTask<Void, Void, Void> {

        public ClearModuleTask() {

        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {

            // Unsubscribes the current module and cleans up the database off the UI thread;
            // onPostExecute then pops the back stack, leaving this list.
            mAppContext.database.unsubscribeModule(mModuleId, false);
            mAppContext.database.cleanup();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) return;
            getActivity().getSupportFragmentManager().popBackStack();
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Flips a row's star flag in memory and in the database. The row is looked up in onPreExecute
     * on the UI thread, and doInBackground does nothing when that lookup gave null.
     */
    public class ToggleStarTask extends BackgroundTask<Void, Void, Void> {

        public int position;
        public FeedItem item;

        public ToggleStarTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            showRefreshSpinnerDelayed();
            try {
                item = getFeedItemAt(position);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {

            try {
                if (item == null) return null;
                if (item.getIsStar()) {
                    item.setIsStar(false);
                    mAppContext.database.setStar(item.getFeedItemId(), false);
                } else {
                    item.setIsStar(true);
                    mAppContext.database.setStar(item.getFeedItemId(), true);
                    // Starring also marks the row unread when the unread-on-star setting is on;
                    // unstarring leaves the read state as it is.
                    if (mAppContext.settings.isUnreadOnStar()) {
                        item.setIsRead(false);
                        mAppContext.database.setRead(item, false);
                    }
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!isAdded()) return;
            finishRefreshing();

            // Redraws only the changed row; no reload is needed.
            mAdapter.updateItem(item);
        }
    }

    /**
     * Flips the read flag of the row at position in memory and in the database, then redraws that
     * row and refreshes the unread counts.
     */
    public class ToggleReadTask extends BackgroundTask<Void, Void, Void> {

        public FeedItem item;
        public int position;

        public ToggleReadTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            showRefreshSpinnerDelayed();
            try {
                item = getFeedItemAt(position);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {

            try {
                if (item.getIsRead()) {
                    item.setIsRead(false);
                    mAppContext.database.setRead(item, false);
                } else {
                    item.setIsRead(true);
                    mAppContext.database.setRead(item, true);
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) return;
            finishRefreshing();

            mAdapter.updateItem(item);

            mMainActivity.refreshUnreadCounts();
        }
    }

    /**
     * Toggles a media row between played and not played using its enclosure position and duration,
     * keeping the read flag in step.
     */
    public class TogglePlayedTask extends BackgroundTask<Void, Void, Void> {

        public FeedItem item;
        public int position;

        public TogglePlayedTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            showRefreshSpinnerDelayed();
            try {
                item = getFeedItemAt(position);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {

            try {
                // Four cases: duration 300 with position 300 counts as played, so the position
                // resets to 0 and the row turns unread; duration 300 with position 120 jumps to
                // 300 and marks read; no duration (null or 0) but position 45 resets to 0 and
                // unread; no duration and position 0 or null sets position 1 and marks read.
                if (item.getEnclosureCurrentPosition() != null && item.getEnclosureDuration() != null && item.getEnclosureDuration() > 0 && item.getEnclosureDuration().equals(item.getEnclosureCurrentPosition())) {
                    if (item.getIsRead()) {
                        item.setIsRead(false);
                        mAppContext.database.setRead(item, false);
                    }
                    item.setEnclosureCurrentPosition(0);
                    mAppContext.database.setEnclosureCurrentPosition(item.getFeedItemId(), 0);
                } else if (item.getEnclosureDuration() != null && item.getEnclosureDuration() != 0) {
                    item.setEnclosureCurrentPosition(item.getEnclosureDuration());
                    if (!item.getIsRead()) {
                        item.setIsRead(true);
                        mAppContext.database.setRead(item, true);
                    }
                    mAppContext.database.setEnclosureCurrentPosition(item.getFeedItemId(), item.getEnclosureCurrentPosition());
                } else if (item.getEnclosureCurrentPosition() != null && item.getEnclosureCurrentPosition() > 0) {
                    item.setEnclosureCurrentPosition(0);
                    if (item.getIsRead()) {
                        item.setIsRead(false);
                        mAppContext.database.setRead(item, false);
                    }
                    mAppContext.database.setEnclosureCurrentPosition(item.getFeedItemId(), item.getEnclosureCurrentPosition());
                } else {
                    item.setEnclosureCurrentPosition(1);
                    if (!item.getIsRead()) {
                        item.setIsRead(true);
                        mAppContext.database.setRead(item, true);
                    }
                    mAppContext.database.setEnclosureCurrentPosition(item.getFeedItemId(), item.getEnclosureCurrentPosition());
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) return;
            finishRefreshing();

            mAdapter.updateItem(item);

            mMainActivity.refreshUnreadCounts();
        }
    }

    /**
     * Fetches the next 50 rows after those already loaded and appends them to the adapter.
     */
    public class LoadMoreTask extends BackgroundTask<Void, Void, Void> {

        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {

            try {
                // mPageNumber goes up before the offset is computed: with mPageSize 50 the first
                // call reads from offset 50 and the second from 100; after a refresh that set
                // mPageSize to 120 they read from 120 and 170.
                mPageNumber++;

                if (mAdapter != null && !mNoMoreItems) {
                    switch (mDisplayType) {
                        case Media:
                        case Module:
                            items = mAppContext.database.getFeedItemsByModule(mModuleId, 50L, mPageSize + (mPageNumber - 1) * 50L);
                            break;

                        case FeedGroup:
                            FeedGroup feedGroup = new Gson().fromJson(mModule.getJsonData(), FeedGroup.class);
                            if (feedGroup != null && feedGroup.feedIds != null && feedGroup.feedIds.size() > 0) {
                                items = mAppContext.database.getFeedItemsByFeedGroup(feedGroup, 50L, mPageSize + (mPageNumber - 1) * 50L);
                            }
                            break;

                        case All:
                            items = mAppContext.database.getAllFeedItems(50L, mPageSize + (mPageNumber - 1) * 50L);
                            break;

                        case Search:
                            items = mAppContext.database.searchFeedItems(mSearchTerm, 50L, mPageSize + (mPageNumber - 1) * 50L);
                            break;

                        case FeedQuery:
                            items = mAppContext.feedCache.queryFeedItems(mModule, 50L, mPageSize + (mPageNumber - 1) * 50L);
                            break;

                        case Download:
                            items = mAppContext.database.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", getDownloadedIds(), 50L, mPageSize + (mPageNumber - 1) * 50L);
                            break;

                        default:
                            break;
                    }
                }

                // Ad slots continue the spacing of the rows already in the adapter; insertAdSlots
                // checks for a null list in this mode.
                if (!mAppContext.noAds)
                    insertAdSlots(items, false, true);
            } catch (Exception ex) {
                ErrorLogger.log(ex);

            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) return;

                // An empty or missing page ends paging; a short page is appended first and then
                // ends it too.
                if (items == null || items.size() == 0) {
                    mNoMoreItems = true;
                    return;
                }

                mAdapter.addItems(items);
                mLoadedCount = mAdapter.getItemCount();

                if (items.size() < 50L) {
                    mNoMoreItems = true;
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);

            }
        }
    }

    /**
     * The show is checked against mRefreshCount when it fires, so a finishRefreshing within those
     * 500 ms cancels it.
     */
    public final void showRefreshSpinnerDelayed() {

        mRefreshCount++;

        // Schedule the progress spinner for display after a slight delay
        mSwipeRefresh.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mRefreshCount > 0) mSwipeRefresh.setRefreshing(true);
            }
        }, 500L);
    }

    /**
     * Resetting the count to zero makes pending delayed shows do nothing; the spinner is hidden
     * 500 ms later if it is showing.
     */
    public final void finishRefreshing() {
        mRefreshCount = 0;

        mSwipeRefresh.postDelayed(() -> stopRefreshing(), 500L);
    }

    private void stopRefreshing() {
        if (mSwipeRefresh.isRefreshing()) mSwipeRefresh.setRefreshing(false);
    }

    /**
     * A tap hands the whole list and this position to the host activity.
     */
    private void handleItemClick(RecyclerView parent, int position, View view) {
        openItemList(position);
    }

    /**
     * A long press opens the row bottom sheet and returns true so the press is consumed.
     */
    private boolean handleItemLongClick(RecyclerView parent, int position, View view) {
        showItemMenu(position);
        return true;
    }

    /**
     * Returns the position unchanged: positions from the RecyclerView index the adapter's list
     * directly, null rows included.
     */
    public final int getAdapterPosition(int position) {
        return position;
    }

    /**
     * Marking the row deleted before the task starts means a second request for the same row does
     * nothing until the row is reloaded.
     */
    public void deleteItem(int position) {

        FeedItem item = getFeedItemAt(position);
        if (item == null) return;

        if (!item.getIsDeleted()) {
            item.setIsDeleted(true);
            new DeleteItemTask(item, true).execute();
        }
    }

    /**
     * Can return null because the adapter's list holds null top and ad rows; callers check for
     * that.
     */
    public final FeedItem getFeedItemAt(int position) {
        return mAdapter.getItem(position);
    }

    /**
     * Collects the request id of every download the tracker holds, parsed as a long; a non-numeric
     * id makes Long.valueOf throw, and the calling task's catch logs it.
     */
    public final List<Long> getDownloadedIds() {

        List<Long> feedItemIds = new ArrayList<>();

        for (Map.Entry<Uri, Download> entry : ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloads().entrySet()) {
            Download download = entry.getValue();
            if (download != null && download.request != null) {
                feedItemIds.add(Long.valueOf(download.request.id));
            }
        }

        return feedItemIds;
    }

    /**
     * Brings the rows already shown up to date with what is stored, without refetching the list.
     * reloadFeedItems returns stored copies of the adapter's rows; each adapter row whose stored
     * copy fails compare takes the copy's values through applyChange, and the adapter is notified
     * only if at least one row changed.
     */
    public class ItemStateTask extends BackgroundTask<Void, Void, Void> {

        public List<FeedItem> items;
        public Hashtable<Long, FeedItem> itemsById;
        public boolean changed;

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            mEmptyView.setVisibility(View.GONE);
            showRefreshSpinnerDelayed();
        }

        @Override
        public Void doInBackground(Void... params) {

            try {
                items = mAppContext.database.reloadFeedItems(mAdapter.getItems());
                itemsById = new Hashtable<Long, FeedItem>();

                for (FeedItem item : items) {
                    itemsById.put(item.getFeedItemId(), item);
                }

                for (int i = 0; i < mAdapter.getItemCount(); i++) {
                    FeedItem item = mAdapter.getItem(i);
                    // Null rows and rows with a null or negative id are skipped.
                    if (item != null && item.getFeedItemId() != null && item.getFeedItemId() >= 0) {
                        FeedItem itemCompare = itemsById.get(item.getFeedItemId());
                        if (itemCompare != null && !itemCompare.compare(item, mAppContext)) {
                            item.applyChange(itemCompare);
                            changed = true;
                        }
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) return;

                finishRefreshing();

                if (!(getParentFragment() instanceof TabHostFragment)) updateTitle();

                if (mAdapter != null && mRecyclerView.getAdapter() != null && changed) {
                    mAdapter.notifyDataSetChanged();
                }

                if (mAdapter.getItemCount() == 1) {
                    mEmptyView.setVisibility(View.VISIBLE);
                    mRecyclerView.setVisibility(View.GONE);
                } else {
                    mEmptyView.setVisibility(View.GONE);
                    if (mRecyclerView.getAdapter() == null)
                        mRecyclerView.setAdapter(mAdapter);
                    mRecyclerView.setVisibility(View.VISIBLE);
                }

                // Without init or reset, setupLayout only adds a layout manager, scroll listener
                // and click handling if the RecyclerView has none.
                setupLayout(false, null, false, false);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            mItemStateTask = null;
        }
    }

    /**
     * Asks for confirmation, then deletes every deletable row of the current view with undo;
     * onlyRead limits that to read rows.
     */
    public void deleteAllDialog(final boolean onlyRead) {

        try {
            final SweetAlertDialog dialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            dialog.setContentText(getResources().getString(R.string.confirm_message));
            dialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            dialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            dialog.setCancelable(true);
            dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    new DeleteMultipleTask(null, true, onlyRead).execute();
                    sweetAlertDialog.dismiss();
                }
            });
            dialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Offers the sort choices with the current setting checked. Picking one saves it, then drops
     * and detaches the adapter, so the reload goes through setupLayout and builds a new adapter
     * for the new order.
     */
    public final void showSortDialog() {
        try {
            final CharSequence[] sortLabels = getResources().getTextArray(R.array.sortarticleby_entries);
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());

            builder.setSingleChoiceItems(sortLabels, mAppContext.settings.getSortArticleBy(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mAppContext.settings.setSortArticleBy(which);
                    mAdapter = null;
                    mRecyclerView.setAdapter(null);
                    reloadItems();
                    dialog.dismiss();
                }
            });
            builder.show();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Confirms before ClearModuleTask unsubscribes the current module and leaves the screen.
     */
    public final void showUnsubscribeDialog() {
        try {
            final SweetAlertDialog dialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            dialog.setContentText(getResources().getString(R.string.confirm_message));
            dialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            dialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            dialog.setCancelable(true);
            dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    new ClearModuleTask().execute();
                    sweetAlertDialog.dismiss();
                }
            });
            dialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Asks the sync manager to sync the current module alone; onRefresh uses it for Feed modules.
     */
    public final void syncModule() {
        mAppContext.syncManager.syncModule(mModuleId, true);
    }

    /**
     * Puts a fresh endless-scroll listener on the RecyclerView, built around the GridLayoutManager
     * already set, so it must run after a manager is in place. onLoadMore starts a LoadMoreTask
     * only when there is none or the last one is pending or finished, so no second page is
     * requested while one runs. Replacing an existing listener also recomputes mPageSize: 50, or
     * the adapter's count when that is larger.
     */
    public final void setupScrollListener() {

        if (mRecyclerView != null && mRecyclerView.getLayoutManager() != null) {
            if (mScrollListener == null) {
                mScrollListener = new EndlessScrollListener((GridLayoutManager) mRecyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        if (mLoadMoreTask == null || mLoadMoreTask.getStatus() == BackgroundTask.TaskStatus.PENDING || mLoadMoreTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                            mLoadMoreTask = new LoadMoreTask();
                            mLoadMoreTask.execute();
                        }
                    }
                };
            } else {
                mScrollListener = new EndlessScrollListener((GridLayoutManager) mRecyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        if (mLoadMoreTask == null || mLoadMoreTask.getStatus() == BackgroundTask.TaskStatus.PENDING || mLoadMoreTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                            mLoadMoreTask = new LoadMoreTask();
                            mLoadMoreTask.execute();
                        }
                    }
                };
                if (mAdapter != null && mAdapter.getItemCount() > 50L) {
                    mPageSize = mAdapter.getItemCount();
                } else {
                    mPageSize = 50L;
                }
            }

        }
        // Clearing first keeps exactly one scroll listener however often setupLayout runs.
        mRecyclerView.clearOnScrollListeners();
        mRecyclerView.addOnScrollListener(mScrollListener);

    }

    /**
     * Removes decorations one at a time from index 0 until none remain.
     */
    public final void clearItemDecorations() {
        while (mRecyclerView.getItemDecorationCount() > 0) {
            mRecyclerView.removeItemDecorationAt(0);
        }
    }

    /**
     * Top offset for the pull spinner: 56 dp in portrait or 48 dp in landscape, plus 46 dp in
     * either orientation when a parent fragment hosts this list, giving 102 and 94 dp.
     */
    public int getHeaderHeight() {
        int flexibleSpace = 0;
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (getParentFragment() != null) {
                flexibleSpace = DensityUtils.dpToPx(mAppContext, 94.0F);
            } else {
                flexibleSpace = DensityUtils.dpToPx(mAppContext, 48.0F);
            }
        } else {
            if (getParentFragment() != null) {
                flexibleSpace = DensityUtils.dpToPx(mAppContext, 102.0F);
            } else {
                flexibleSpace = DensityUtils.dpToPx(mAppContext, 56.0F);
            }
        }
        return flexibleSpace;
    }

    /**
     * Picks row layouts and a column count from the module's layout name and the screen width,
     * builds a FeedItemAdapter when needInit is set, and builds a GridLayoutManager only when none
     * is set or forceReset is true. The base count is 1, or 2 once the width reaches 660 dp plus
     * twice mEdgeSpacing; grid layouts triple it, TILE takes two thirds of that, and magazine X2
     * and X3 double or triple it. Every branch passes the count plus one to the adapter.
     */
    public final void setupLayout(boolean needInit, List<FeedItem> items, boolean scrollToLast, boolean forceReset) {
        int spanCount = 1;

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;

        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Width is compared in dp: a 411 dp phone stays at 1 column and an 800 dp tablet gets
            // 2.
            if (dpWidth >= mEdgeSpacing * 2 + 640 + 20) {
                spanCount = 2;
            }
            if (dpWidth >= mEdgeSpacing * 2 + 960 + 20) {
                spanCount = 2;
            }
        }
        // A module with no layout name gets the default layout from settings, written back so it
        // sticks for later calls.
        if (mModule != null) {
            if (TextUtils.isEmpty(mModule.getLayout()))
                mModule.setLayout(mAppContext.settings.getDefaultLayout());
            if (mModule.getLayout().equals("GRID") || mModule.getLayout().equals("GRID_COMPACT") || mModule.getLayout().equals("TILE")) {
                int cardSpace = 6;

                if (mAppContext.themeManager.isDarkTheme())
                    getView().setBackgroundResource(R.color.main_background_dark);
                else
                    getView().setBackgroundResource(R.color.main_background_light);

                // Grid layouts use three columns per base column: 3 on a phone and 6 on a wide
                // screen.
                spanCount = spanCount * 3;

                int resId = R.layout.feeditem_grid_item_classic_simple;
                if (mModule.getLayout().equals("GRID_COMPACT")) {
                    resId = R.layout.feeditem_grid_item_classic_simple_compact;
                } else if (mModule.getLayout().equals("TILE")) {
                    resId = R.layout.feeditem_tile_item_classic_simple;
                    // TILE uses two columns per base column: 3 / 3 * 2 = 2, or 6 / 3 * 2 = 4.
                    spanCount = spanCount / 3 * 2;
                }

                if (needInit) {
                    // The adapter gets the row layout, -1 in place of the second layout id, the
                    // card spacing in px, the layout name, whether a parent fragment hosts the
                    // list, and the column count plus one.
                    mAdapter = new FeedItemAdapter(mAppContext, items, mModule, mFeedsById, mModulesById, resId, -1, DensityUtils.dpToPx(mAppContext, cardSpace), true, false, mModule.getLayout(), getParentFragment() != null, spanCount + 1);
                    mAdapter.setHasStableIds(false);
                }

                if ((mRecyclerView.getLayoutManager()) == null || forceReset) {

                    // Copied to a final local so the span lookup below can read it.
                    final int spanSize = spanCount;

                    GridLayoutManager gridLayoutManager = new GridLayoutManager(mAppContext, spanCount);

                    // Rows whose view type is -2, -1 or 0 span the full width; every other row
                    // takes one column.
                    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (mAdapter == null) return 1;
                            int viewType = mAdapter.getItemViewType(position);
                            switch (viewType) {
                                case -2:
                                case -1:
                                case 0:
                                    return spanSize;
                            }

                            return 1;
                        }
                    });

                    // A saved scroll state goes to the new manager once and is then dropped.
                    if (mListState != null) {
                        gridLayoutManager.onRestoreInstanceState(mListState);
                        mListState = null;
                    }

                    mRecyclerView.setLayoutManager(gridLayoutManager);

                    // These follow setLayoutManager because setupScrollListener builds its
                    // listener around the manager just set.
                    setupScrollListener();
                    clearItemDecorations();
                    setupItemListeners();

                    if (scrollToLast) scrollToLastPosition(spanCount);
                }

                return;
            } else if (mModule.getLayout().equals("LIST") || mModule.getLayout().equals("LIST_RICH")) {
                int cardSpace = 4;

                if (mAppContext.themeManager.isDarkTheme())
                    getView().setBackgroundResource(R.color.main_background_dark);
                else
                    getView().setBackgroundResource(R.color.card_background_light);

                if (needInit) {
                    mAdapter = new FeedItemAdapter(mAppContext, items, mModule, mFeedsById, mModulesById, mModule.getLayout().equals("LIST_RICH") ? R.layout.feeditem_list_item_classic_rich_ex : R.layout.feeditem_list_item_classic_rich, R.layout.feeditem_list_item_classic_rich_3thumb, DensityUtils.dpToPx(mAppContext, cardSpace), false, true, mModule.getLayout(), getParentFragment() != null, spanCount + 1);
                    mAdapter.setHasStableIds(false);
                }

                if ((mRecyclerView.getLayoutManager()) == null || forceReset) {

                    final int spanSize = spanCount;

                    GridLayoutManager gridLayoutManager = new GridLayoutManager(mAppContext, spanCount);

                    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (mAdapter == null) return 1;
                            int viewType = mAdapter.getItemViewType(position);
                            switch (viewType) {
                                case -2:
                                case -1:
                                case 0:
                                    return spanSize;
                            }
                            return 1;
                        }
                    });

                    if (mListState != null) {
                        gridLayoutManager.onRestoreInstanceState(mListState);
                        mListState = null;
                    }

                    mRecyclerView.setLayoutManager(gridLayoutManager);

                    setupScrollListener();
                    clearItemDecorations();
                    setupItemListeners();

                    if (scrollToLast) scrollToLastPosition(0);
                }

                return;
            } else if (mModule.getLayout().equals("CARD_MAGAZINE") || mModule.getLayout().equals("CARD_MAGAZINE_X2") || mModule.getLayout().equals("CARD_MAGAZINE_X3") || mModule.getLayout().equals("CARD_MAGAZINE_FLAT") || mModule.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || mModule.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                int cardSpace = 4;

                if (mAppContext.themeManager.isDarkTheme())
                    getView().setBackgroundResource(R.color.main_background_dark);
                else
                    getView().setBackgroundResource(R.color.main_background_light);

                int resId = R.layout.feeditem_list_item_classic_mg_card_light;
                int resId2 = R.layout.feeditem_list_item_classic_mg_card_light;
                if (mModule.getLayout().contains("FLAT")) {
                    if (mModule.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        resId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        resId2 = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        spanCount = spanCount * 2;
                    } else if (mModule.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        resId = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                        resId2 = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                        spanCount = spanCount * 3;
                    } else {
                        resId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        resId2 = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    }
                } else {
                    if (mModule.getLayout().equals("CARD_MAGAZINE_X2")) {
                        resId = R.layout.feeditem_list_item_classic_mg_card_light;
                        resId2 = R.layout.feeditem_list_item_classic_mg_card_light;
                        spanCount = spanCount * 2;
                    } else if (mModule.getLayout().equals("CARD_MAGAZINE_X3")) {
                        resId = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                        resId2 = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                        spanCount = spanCount * 3;
                    } else {
                        resId = R.layout.feeditem_list_item_classic_mg_card_light;
                        resId2 = R.layout.feeditem_list_item_classic_mg_card_light;
                    }
                }

                if (needInit) {
                    mAdapter = new FeedItemAdapter(mAppContext, items, mModule, mFeedsById, mModulesById, resId, resId2, DensityUtils.dpToPx(mAppContext, cardSpace), false, false, mModule.getLayout(), getParentFragment() != null, spanCount + 1);
                    mAdapter.setHasStableIds(false);
                }

                if ((mRecyclerView.getLayoutManager()) == null || forceReset) {

                    final int spanSize = spanCount;

                    GridLayoutManager gridLayoutManager = new GridLayoutManager(mAppContext, spanCount);

                    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (mAdapter == null) return 1;
                            int viewType = mAdapter.getItemViewType(position);
                            switch (viewType) {
                                case -2:
                                case -1:
                                case 0:
                                    return spanSize;
                            }
                            return 1;
                        }
                    });

                    if (mListState != null) {
                        gridLayoutManager.onRestoreInstanceState(mListState);
                        mListState = null;
                    }

                    mRecyclerView.setLayoutManager(gridLayoutManager);

                    setupScrollListener();
                    clearItemDecorations();
                    setupItemListeners();

                    if (scrollToLast) scrollToLastPosition(1);
                }

                return;
            } else if (mModule.getLayout().equals("CARD_FLAT")) {
                int cardSpace = 4;

                if (mAppContext.themeManager.isDarkTheme())
                    getView().setBackgroundResource(R.color.main_background_dark);
                else
                    getView().setBackgroundResource(R.color.main_background_light);

                if (needInit) {
                    int layoutResId = R.layout.feeditem_list_item_classic_nice_flat_stroke;
                    int imgLayoutResId = R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb;

                    mAdapter = new FeedItemAdapter(mAppContext, items, mModule, mFeedsById, mModulesById, layoutResId, imgLayoutResId, DensityUtils.dpToPx(mAppContext, cardSpace), false, false, mModule.getLayout(), getParentFragment() != null, spanCount + 1);
                    mAdapter.setHasStableIds(false);
                }

                if ((mRecyclerView.getLayoutManager()) == null || forceReset) {

                    final int spanSize = spanCount;

                    GridLayoutManager gridLayoutManager = new GridLayoutManager(mAppContext, spanCount);

                    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (mAdapter == null) return 1;
                            int viewType = mAdapter.getItemViewType(position);
                            switch (viewType) {
                                case -2:
                                case -1:
                                case 0:
                                    return spanSize;
                            }
                            return 1;
                        }
                    });

                    if (mListState != null) {
                        gridLayoutManager.onRestoreInstanceState(mListState);
                        mListState = null;
                    }

                    mRecyclerView.setLayoutManager(gridLayoutManager);

                    setupScrollListener();
                    clearItemDecorations();
                    setupItemListeners();

                    if (scrollToLast) scrollToLastPosition(1);
                }

                return;
            }
        }

        // Reached with no module or with a layout name no branch above matches; the adapter then
        // gets the default list layouts and the module's layout name, or LIST when there is no
        // module.
        if (mAppContext.themeManager.isDarkTheme())
            getView().setBackgroundResource(R.color.main_background_dark);
        else
            getView().setBackgroundResource(R.color.main_background_light);

        if (needInit) {
            mAdapter = new FeedItemAdapter(mAppContext, items, mModule, mFeedsById, mModulesById, R.layout.feeditem_list_item_classic_nice, R.layout.feeditem_list_item_classic_nice_3thumb, DensityUtils.dpToPx(mAppContext, 4.0F), false, true, (mModule != null) ? mModule.getLayout() : "LIST", getParentFragment() != null, spanCount + 1);
            mAdapter.setHasStableIds(false);
        }

        if ((mRecyclerView.getLayoutManager()) == null || forceReset) {

            final int spanSize = spanCount;

            GridLayoutManager gridLayoutManager = new GridLayoutManager(mAppContext, spanCount);

            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (mAdapter == null) return 1;
                    int viewType = mAdapter.getItemViewType(position);
                    switch (viewType) {
                        case -2:
                        case -1:
                        case 0:
                            return spanSize;
                    }
                    return 1;
                }
            });

            if (mListState != null) {
                gridLayoutManager.onRestoreInstanceState(mListState);
                mListState = null;
            }

            mRecyclerView.setLayoutManager(gridLayoutManager);

            setupScrollListener();
            clearItemDecorations();
            setupItemListeners();

            if (scrollToLast) scrollToLastPosition(1);
        }
    }

    /**
     * Polls the visible rows once a second so download progress and playing state stay current. A
     * row with an enclosure is compared with the tracker's download for its media URL: a new state
     * or percentage is copied in, and a row with no download gets state -1 unless it already holds
     * -2 or -1. A row is also redrawn when its playing flag disagrees with the app's playing id,
     * or when it is the playing row and its play state differs. Each change notifies that position
     * alone, with the item as payload.
     */
    public final void updateVisibleItems() {
        try {
            DownloadTracker tracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            GridLayoutManager layoutManager = (GridLayoutManager) mRecyclerView.getLayoutManager();
            if (layoutManager == null) return;

            int firstVisible = layoutManager.findFirstVisibleItemPosition();
            int lastVisible = layoutManager.findLastVisibleItemPosition();
            for (int i = firstVisible; i <= lastVisible; i++) {
                FeedItem item = mAdapter.getItem(i);
                if (item == null || item.getFeedItemId() == null || item.getFeedItemId() < 0) {
                    continue;
                }
                if (item.getEnclosureLink() != null && tracker != null) {
                    Download download = tracker.getDownload(item.getMediaUrl());
                    if (download != null) {
                        if (item.DownloadState != download.state || item.PercentDownloaded != download.getPercentDownloaded()) {
                            item.DownloadState = download.state;
                            item.PercentDownloaded = download.getPercentDownloaded();
                            mAdapter.notifyItemChanged(i, item);
                            ErrorLogger.debug("mAdapter: " + i);
                        }
                    } else {
                        if (item.DownloadState != -2 && item.DownloadState != -1) {
                            item.DownloadState = -1;
                            mAdapter.notifyItemChanged(i, item);
                            ErrorLogger.debug("mAdapter: " + i);
                        }
                    }
                }
                // If the app reports item 42 playing and row 42's isPlaying is false, the row is
                // redrawn; so is a row still flagged playing after another item started.
                if (!item.isPlaying && item.getFeedItemId().equals(mAppContext.playingFeedItemId)
                        || item.isPlaying && !item.getFeedItemId().equals(mAppContext.playingFeedItemId)
                ) {
                    mAdapter.notifyItemChanged(i, item);
                    ErrorLogger.debug("mAdapter: " + i);
                }
                if (item.isPlaying && item.getFeedItemId().equals(mAppContext.playingFeedItemId) && item.playState != mAppContext.playbackState) {
                    mAdapter.notifyItemChanged(i, item);
                    ErrorLogger.debug("mAdapter: " + i);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        // The next poll is scheduled outside the try, so an error in one pass does not stop
        // polling while the view exists.
        if (getView() != null) {
            getView().postDelayed(updateRunnable, 1000L);
        }
    }

    /**
     * Starts a RefreshTask unless the current one has not finished; a call made meanwhile is
     * dropped, not queued.
     */
    public void reloadItems() {
        try {
            if (mLoadTask == null || mLoadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                mLoadTask = new RefreshTask();
                mLoadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Same guard for ItemStateTask.
     */
    public void reloadItemStates() {
        try {
            if (mItemStateTask == null || mItemStateTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                mItemStateTask = new ItemStateTask();
                mItemStateTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Sets the toolbar title from the search term, else the preview title, else the formatted
     * module name. It does nothing until onResume has looked up mAppBarSearch, and exceptions
     * without a message are not logged.
     */
    public void updateTitle() {
        try {
            if (mAppBarSearch == null) return;

            if (!TextUtils.isEmpty(mSearchTerm)) {
                mMainActivity.setToolbarTitle(mSearchTerm);
            } else if (!TextUtils.isEmpty(mPreviewTitle)) {
                mMainActivity.setToolbarTitle(mPreviewTitle);
            } else if (mModule != null) {
                String title = NameFormatter.format(mAppContext, mModule.getName());
                mMainActivity.setToolbarTitle(title);
            }
        } catch (Exception ex) {
            if (ex.getMessage() != null)
                ErrorLogger.log(ex);
        }
    }

    /**
     * Listens for the application's download action; onResume registers a new receiver and onPause
     * unregisters it.
     */
    public final void registerDownloadReceiver() {
        mDownloadReceiver = new CallbackReceiver(this);
        IntentFilter filter = new IntentFilter(mAppContext.downloadAction);
        getActivity().registerReceiver(mDownloadReceiver, filter);
    }

    public final void unregisterDownloadReceiver() {
        getActivity().unregisterReceiver(mDownloadReceiver);
    }

    /**
     * Scrolls to the row whose id matches mScrollItemId, minus headerCount; the scan goes on after
     * a match, so the last match wins. A match at 12 with headerCount 1 scrolls to 11. The id is
     * cleared in finally whether or not a row matched.
     */
    public final void scrollToLastPosition(int headerCount) {

        try {
            if (mScrollItemId == null || mAdapter == null) return;

            for (int i = 0; i < mAdapter.getItemCount(); i++) {
                FeedItem item = mAdapter.getItem(i);
                if (item != null && item.getFeedItemId().equals(mScrollItemId)) {
                    mRecyclerView.getLayoutManager().scrollToPosition(i - headerCount);
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        } finally {
            mScrollItemId = null;
        }
    }

    /**
     * Binds views and reads the arguments into the display mode, then either starts the first load
     * or, when this instance already has an adapter, as when its view is recreated from the back
     * stack, only rebuilds the layout and shows the list or the empty view.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            View rootView = getView();

            mAppBarLayout = (AppBarLayout) getActivity().findViewById(R.id.appBarLayout);
            mTabLayout = (TabLayout) getActivity().findViewById(R.id.home_tab_pager_tab);
            mTabFrame = (RelativeLayout) getActivity().findViewById(R.id.home_tab_frame);

            mEmptyView = (TextView) rootView.findViewById(R.id.empty);

            if (mAppContext.themeManager.isDarkTheme())
                mEmptyView.setTextColor(getResources().getColor(R.color.theme_dark_footer));
            else
                mEmptyView.setTextColor(getResources().getColor(R.color.theme_light_footer));

            mRecyclerView = (ObservableRecyclerView) rootView.findViewById(R.id.feeditem_recycler);
            // setHasFixedSize tells the RecyclerView that its own size does not depend on the
            // adapter's contents.
            mRecyclerView.setHasFixedSize(true);

            // Scroll events will be notified to the callback.
            mRecyclerView.setScrollViewCallbacks(this);
            mRecyclerView.setVerticalFadingEdgeEnabled(false);
            // Uses the pool shared through the application context, so row views can be recycled
            // across list instances.
            mRecyclerView.setRecycledViewPool(mAppContext.recycledViewPool);

            mSwipeRefresh = (MultiSwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
            mSwipeRefresh.setOnRefreshListener(this);
            mSwipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
            // The pull gesture is accepted from the list and from both empty-state views.
            mSwipeRefresh.setSwipeableChildren(R.id.feeditem_recycler, R.id.feeditem_empty_container, R.id.empty);

            Bundle args = getArguments();
            if (args != null && args.containsKey("DisplayType")) {
                String displayType = args.getString("DisplayType");
                // Bundle.getLong returns 0 when ModuleId is absent, so mModuleId is set whenever
                // DisplayType is present; Feed maps to the Module mode, and Preview also reads the
                // link, title and image list.
                mModuleId = args.getLong("ModuleId");
                if (displayType.equals("Module")) {
                    mDisplayType = DisplayType.Module;
                } else if (displayType.equals("Search")) {
                    mDisplayType = DisplayType.Search;
                    mSearchTerm = args.getString("SearchTerm");
                } else if (displayType.equals("FeedQuery")) {
                    mDisplayType = DisplayType.FeedQuery;
                } else if (displayType.equals("Feed")) {
                    mDisplayType = DisplayType.Module;
                } else if (displayType.equals("FeedGroup")) {
                    mDisplayType = DisplayType.FeedGroup;
                } else if (displayType.equals("Preview")) {
                    mDisplayType = DisplayType.Preview;
                    mPreviewLink = args.getString("PreviewLink");
                    mPreviewTitle = args.getString("PreviewTitle");
                    mPreviewImages = args.getStringArrayList("PreviewImages");
                } else if (displayType.equals("Download")) {
                    mDisplayType = DisplayType.Download;
                } else if (displayType.equals("Media")) {
                    mDisplayType = DisplayType.Media;
                }
            } else {
                // No arguments, or none naming a display type, means every item.
                mDisplayType = DisplayType.All;
            }

            if (args != null && args.containsKey("HideTabStrip")) {
                mHideTabStrip = args.getBoolean("HideTabStrip");
            } else {
                mHideTabStrip = true;
            }

            // The tab strip is hidden unless the arguments pass HideTabStrip as false.
            if (mHideTabStrip) mMainActivity.setTabStripVisibility(View.GONE);

            if (!(getParentFragment() instanceof TabHostFragment)) mMainActivity.resetToolbar();

            // Pause-on-scroll and pause-on-fling come back from the saved state when present,
            // defaulting to false and true.
            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_SCROLL"))
                mPauseOnScroll = savedInstanceState.getBoolean("STATE_PAUSE_ON_SCROLL", false);

            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_FLING"))
                mPauseOnFling = savedInstanceState.getBoolean("STATE_PAUSE_ON_FLING", true);

            mAppContext.analytics.trackScreen("FeedArticleList");

            mOrientation = getActivity().getResources().getConfiguration().orientation;

            if (mAdapter == null) {

                reloadItems();

            } else {
                setupLayout(false, null, false, false);

                if (mAdapter.getItemCount() == 0) {
                    mEmptyView.setVisibility(View.VISIBLE);
                    mRecyclerView.setVisibility(View.GONE);
                } else {
                    mEmptyView.setVisibility(View.GONE);
                    if (mRecyclerView.getAdapter() == null)
                        mRecyclerView.setAdapter(mAdapter);
                    mRecyclerView.setVisibility(View.VISIBLE);
                }
            }

            mPaused = false;

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * The host activity must implement ItemListListener; a failed cast is rethrown with a message
     * naming the context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            mListener = (ItemListListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ItemListListener");
        }
    }

    /**
     * Keeps the first fully visible row's id in mScrollItemId. On an actual orientation change it
     * saves the scroll state and detaches the layout manager, so setupLayout, run without init,
     * builds a new grid for the new width; with ads on, ad rows are spread again for the new
     * column count and the top null row is put back.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            ConfigurationHelper.apply(getActivity());

            if (mRecyclerView.getLayoutManager() != null && mAdapter != null) {
                FeedItem item = mAdapter.getItem(((GridLayoutManager) mRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
                if (item != null)
                    mScrollItemId = item.getFeedItemId();
            }

            if (newConfig.orientation != mOrientation) {
                mOrientation = newConfig.orientation;

                if (mRecyclerView != null && mRecyclerView.getLayoutManager() != null)
                    mListState = mRecyclerView.getLayoutManager().onSaveInstanceState();

                mRecyclerView.setLayoutManager(null);

                if (mAdapter != null && mAdapter.getItems() != null) {

                    // Redistribute the ad slots for the new column count
                    if (!mAppContext.noAds) {
                        insertAdSlots(mAdapter.getItems(), true, false);
                        mAdapter.getItems().add(0, null);
                    }

                }
            }

            setupLayout(false, null, false, false);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Caches the application context and the host activity, which the later callbacks all use;
     * also fixes a card width of 150 dp on tablets and 130 dp otherwise, plus 0 dp edge and 2 dp
     * gap spacing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAppContext = (ApplicationContext) getActivity().getApplicationContext();
        mMainActivity = (MainActivity) getActivity();
        mPageNumber = 0;
        mNoMoreItems = false;
        mScrollItemId = null;

        setHasOptionsMenu(true);//  Show option menu

        mAppContext.settings.refresh();

        mCardWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mAppContext.getResources().getBoolean(R.bool.is_tablet) ? 150 : 130, mAppContext.getResources().getDisplayMetrics());
        mEdgeSpacing = DensityUtils.dpToPx(mAppContext, 0.0F);
        mGapSpacing = DensityUtils.dpToPx(mAppContext, 2.0F);
    }

    /**
     * Builds the context menu for a row; null rows get none. The delete entry is shown when the
     * feed has no metadata entry or its metadata allows deletion.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int position = getAdapterPosition(info.position);

            FeedItem item = getFeedItemAt(position);
            if (item == null) return;

            if (item.getTitle() != null) {
                menu.setHeaderTitle(item.getTitle());
            }

            MetadataModuleFeed moduleFeed = mAppContext.feedCache.moduleFeedsById.get(item.getFeed().getFeedId());

            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.feeditem_context_menu, menu);

            MenuItem deleteMenuItem = menu.findItem(R.id.feeditem_context_menu_delete);

            if (moduleFeed != null) deleteMenuItem.setVisible(moduleFeed.IsAllowDelete);
            else deleteMenuItem.setVisible(true);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Maps context menu choices to the row actions; other ids, and any error, go to the default
     * handling.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        try {
            int position = getAdapterPosition(menuInfo.position);

            if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                toggleStarItem(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                toggleReadItem(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                togglePlayedItem(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                deleteItem(position);
                return true;
            } else {
                return super.onContextItemSelected(item);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Each toggle starts its own task; an error while starting it is logged.
     */
    public final void toggleStarItem(int position) {
        try {

            new ToggleStarTask(position).execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void toggleReadItem(int position) {
        try {

            new ToggleReadTask(position).execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void togglePlayedItem(int position) {
        try {

            new TogglePlayedTask(position).execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.feeditem, null);
    }

    /**
     * Inflates the list menu and wires the search action view to this fragment; the search item is
     * made visible for search mode 1, while onResume uses mode 2 for the app bar search field.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.feeditem_option_menu, menu);

        try {
            mSearchMenuItem = menu.findItem(R.id.menu_search);
            if (mAppContext.settings.getSearchMode() == 1) mSearchMenuItem.setVisible(true);

            mSearchView = (SearchView) mSearchMenuItem.getActionView();
            setupSearchView();

            if (ColorUtils.parseColor(mAppContext.themeManager.getCurrentTheme().ActionBarBgColor) == Color.WHITE) {
                mSearchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(mAppContext, mSearchMenuItem, R.color.white);
            } else {
                mSearchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(mAppContext, mSearchMenuItem, R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Detaching the adapter lets the RecyclerView release its row views.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            if (mRecyclerView != null) {
                mRecyclerView.setAdapter(null);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Asks the application to trim memory before the default handling runs.
     */
    @Override
    public void onLowMemory() {
        mAppContext.trimMemory();
        super.onLowMemory();
    }

    /**
     * Show-read and hide-read write the setting and reload the list; the other entries open
     * dialogs or start actions.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            case R.id.menu_search:
                getActivity().onSearchRequested();
                break;

            case R.id.menu_show_read:
                mAppContext.settings.setHideRead(false);
                reloadItems();
                break;

            case R.id.menu_hide_read:
                mAppContext.settings.setHideRead(true);
                reloadItems();
                break;

            case R.id.menu_layout:
                showSpeedDialog();
                break;

            case R.id.menu_unsubscribe:
                showUnsubscribeDialog();
                break;

            case R.id.menu_sortby:
                showSortDialog();
                break;

            case R.id.menu_delete_all:
                deleteAllDialog(false);
                break;

            case R.id.menu_deleteallread:
                deleteAllDialog(true);
                break;

            case R.id.menu_mark_all_read:
                confirmMarkAllRead();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Undoes onResume: image loading stops, the download receiver and bottom-sheet callback are
     * removed, the search field collapses, and the scroll state is kept in mListState. mPaused
     * makes the next onResume refresh row states.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (mAdapter != null) {
            mAdapter.setImageLoadingEnabled(false);//  Stop load image
        }

        unregisterDownloadReceiver();

        //停止搜索输入
        if (mSearchMenuItem != null && mSearchMenuItem.isActionViewExpanded()) {
            mSearchMenuItem.collapseActionView();
        }

        if (mRecyclerView != null && mRecyclerView.getLayoutManager() != null)
            mListState = mRecyclerView.getLayoutManager().onSaveInstanceState();

        mPaused = true;

        uiHandler.removeCallbacksAndMessages(null);
        ((BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame))).removeBottomSheetCallback(mBottomSheetCallback);
    }

    /**
     * Preview hides every list action except the layout entry. Otherwise one of show-read and
     * hide-read is visible, following the hide-read setting, unless the metadata settings forbid
     * hiding read rows; metadata can also hide the delete entries, unsubscribe stays hidden, and
     * layout shows only with a module and when switching is allowed.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem itemMenuShowRead = menu.findItem(R.id.menu_show_read);
        MenuItem itemMenuHideRead = menu.findItem(R.id.menu_hide_read);
        MenuItem itemMenuUnsubscribe = menu.findItem(R.id.menu_unsubscribe);
        MenuItem itemMenuSearch = menu.findItem(R.id.menu_search);
        MenuItem itemMenuMarkAllRead = menu.findItem(R.id.menu_mark_all_read);
        MenuItem itemMenuDeleteAll = menu.findItem(R.id.menu_delete_all);
        MenuItem itemDeletedAllRead = menu.findItem(R.id.menu_deleteallread);
        MenuItem itemMenuSortby = menu.findItem(R.id.menu_sortby);
        MenuItem itemMenuLayout = menu.findItem(R.id.menu_layout);

        if (mDisplayType == DisplayType.Preview) {
            itemMenuShowRead.setVisible(false);
            itemMenuHideRead.setVisible(false);
            itemMenuSearch.setVisible(false);
            itemMenuMarkAllRead.setVisible(false);
            itemMenuDeleteAll.setVisible(false);
            itemDeletedAllRead.setVisible(false);
            itemMenuSortby.setVisible(false);
            itemMenuUnsubscribe.setVisible(false);
        } else {
            itemMenuShowRead.setEnabled(true);
            itemMenuHideRead.setEnabled(true);

            if (mAppContext.settings.isHideRead()) {
                itemMenuShowRead.setVisible(true);
                itemMenuHideRead.setVisible(false);
            } else {
                itemMenuShowRead.setVisible(false);
                itemMenuHideRead.setVisible(true);
            }
            if (!mAppContext.metadata.MetadataSetting.IsAllowHideRead) {
                itemMenuShowRead.setVisible(false);
                itemMenuHideRead.setVisible(false);
            }
            if (!mAppContext.metadata.MetadataSetting.IsAllowDelete) {
                itemMenuDeleteAll.setVisible(false);
                itemDeletedAllRead.setVisible(false);
            }
            itemMenuUnsubscribe.setVisible(false);

            itemMenuLayout.setVisible(mModule != null);
            if (!mAppContext.metadata.MetadataSetting.IsAllowSwitchLayout) itemMenuLayout.setVisible(false);

        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sets this as the current fragment, turns images back on, hints when read rows are hidden and
     * sets up the app bar search field. It then registers the download receiver, clears article
     * notifications, rebuilds the grid after an unseen rotation, refreshes row states after a
     * pause, attaches the bottom-sheet callback, starts the one-second poll and offsets the pull
     * spinner below the header.
     */
    @Override
    public void onResume() {
        super.onResume();

        mMainActivity.setCurrentFragment(this);

        if (mAdapter != null) {
            mAdapter.setImageLoadingEnabled(true);  //  Show image
        }

        if (mAppContext.settings.isHideRead()) {
            Toast.makeText(mAppContext, getString(R.string.read_hidden_hint), Toast.LENGTH_LONG).show();
        }

        setMenuVisibility(true);

        mAppBarLayout.setExpanded(true);

        if (mMainActivity.isOverlayShown()) mMainActivity.hideOverlay(null, false);

        mAppBarSearch = (TextView) getActivity().findViewById(R.id.app_bar_search);
        // The app bar search field is hidden inside an EmbeddedHostFragment and in preview;
        // otherwise a tap expands the search action, and the field shows only for search mode 2.
        if (getParentFragment() instanceof EmbeddedHostFragment || mDisplayType == DisplayType.Preview) {
            mAppBarSearch.setVisibility(View.GONE);
        } else {
            if (mAppBarSearch != null) {
                mAppBarSearch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mSearchMenuItem.expandActionView();
                    }
                });
                if (mAppContext.settings.getSearchMode() == 2) {
                    mAppBarSearch.setVisibility(View.VISIBLE);
                } else {
                    mAppBarSearch.setVisibility(View.GONE);
                }
            }
        }

        registerDownloadReceiver();

        //Clear Notifications
        mAppContext.notificationManager.clear(ScreenType.FeedArticleView);

        // A rotation that happened while this fragment was not resumed is caught here by comparing
        // with mOrientation.
        int currentOrientation = getActivity().getResources().getConfiguration().orientation;
        if (mOrientation != currentOrientation) {

            if (mRecyclerView != null && mRecyclerView.getLayoutManager() != null)
                mListState = mRecyclerView.getLayoutManager().onSaveInstanceState();

            // forceReset: the layout manager is still set, and the new grid needs a new one.
            setupLayout(false, null, false, true);
            mOrientation = getActivity().getResources().getConfiguration().orientation;
        }

        updateTitle();

        // After a pause, row states are read again so changes stored meanwhile appear without a
        // full reload.
        if (mPaused) {
            reloadItemStates();
            mPaused = false;
        }

        ((BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame))).addBottomSheetCallback(mBottomSheetCallback);

        uiHandler.postDelayed(updateRunnable, 1000L);

        // Both spinner offsets sit below the header height: start margin plus header, and header
        // plus end margin.
        int progressBarStartMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int progressBarEndMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        int progressBarTopMargin = getHeaderHeight();
        mSwipeRefresh.setProgressViewOffset(false, progressBarStartMargin + progressBarTopMargin, progressBarTopMargin + progressBarEndMargin);

        // The banner is refreshed only when ads are on.
        if (!mAppContext.noAds)
            mMainActivity.updateBanner();

    }

    /**
     * Saves the pause flags and the list's scroll state; that state is also kept in mListState.
     */
    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putBoolean("STATE_PAUSE_ON_SCROLL", mPauseOnScroll);
        out.putBoolean("STATE_PAUSE_ON_FLING", mPauseOnFling);

        if (mRecyclerView != null && mRecyclerView.getLayoutManager() != null)
            out.putParcelable("LIST_STATE_KEY", mListState = mRecyclerView.getLayoutManager().onSaveInstanceState());

    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Takes the saved scroll state back; the next GridLayoutManager that setupLayout creates will
     * apply it.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            mListState = savedInstanceState.getParcelable("LIST_STATE_KEY");
        }
    }

    /**
     * Hands the activity the adapter's list with its null rows, the tapped position, the module
     * and the paging state.
     */
    public final void openItemList(int position) {

        mListener.onItemSelected(mAdapter.getItems(), mModule, mDisplayType, mSearchTerm, mPageNumber, mNoMoreItems, position, mModuleId);
    }

    /**
     * Opens a bottom sheet of row actions; there is none without a module, in preview, or for null
     * rows. It collects menu ids to leave out and inflates the row context menu without them.
     */
    public final void showItemMenu(final int position) {
        if (mModule == null) return;

        if (mDisplayType == DisplayType.Preview) return;

        final FeedItem it = getFeedItemAt(getAdapterPosition(position));

        if (it == null) return;

        MetadataModuleFeed moduleFeed = mAppContext.feedCache.moduleFeedsById.get(it.getFeed().getFeedId());

        int themeId = mAppContext.themeManager.isDarkTheme() ? R.style.BottomSheetDialogDark : R.style.BottomSheetDialogLight;
        final ItemBottomSheetDialog sheet = new ItemBottomSheetDialog(getActivity(), themeId);

        // Each choice first dismisses the sheet and then runs its action on the same position;
        // remove, resume and pause of a download act on the row object directly and redraw it.
        MenuSheetView menuSheetView = new MenuSheetView(getActivity(), MenuSheetView.MenuType.LIST, null, new MenuSheetView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Dismiss dialog
                if (sheet.isShowing()) {
                    sheet.dismiss();
                }

                if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                    toggleStarItem(position);
                    return true;
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                    toggleReadItem(position);
                    return true;
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_goto_channel) {
                    openChannel(position);
                    return true;
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                    togglePlayedItem(position);
                    return true;
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_delete) {
                    deleteItem(position);
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_media_download) {
                    downloadItem(position);
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_delete) {
                    mAppContext.mediaManager.removeDownload(it);
                    mAdapter.updateItem(it);
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_resume) {
                    mAppContext.mediaManager.resumeDownload(it);
                    mAdapter.updateItem(it);
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_pause) {
                    mAppContext.mediaManager.pauseDownload(it);
                    mAdapter.updateItem(it);
                    return true;
                }
                return true;
            }
        }, mAppContext.themeManager.isDarkTheme());

        // ids of the menu entries to leave out of the sheet
        List<Integer> itemList = new ArrayList<Integer>();

        //Delete
        if ((moduleFeed != null && !moduleFeed.IsAllowDelete) || !mAppContext.metadata.MetadataSetting.IsAllowDelete) {
            // Delete is left out when the feed's metadata or the global metadata setting forbids
            // it.
            itemList.add(R.id.feeditem_context_menu_delete);
        }
        // Go-to-channel is left out for every module type except FeedQuery and FeedGroup.
        if (!mModule.getType().equals("FeedQuery") && !mModule.getType().equals("FeedGroup"))
            itemList.add(R.id.feeditem_context_menu_goto_channel);
        // With an enclosure and no tracked download, resume, pause and delete are left out; an
        // existing download loses media_download, plus resume while downloading, pause when
        // failed, stopped or queued, and both once completed. Without the download manager no
        // sheet is shown.
        if (it.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null) return;

            Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(it.getMediaUrl());
            if (download == null) {
                //not downloaded
                itemList.add(R.id.menu_resume);
                itemList.add(R.id.menu_pause);
                itemList.add(R.id.menu_delete);
            } else {

                itemList.add(R.id.menu_media_download);

                //download is running
                if (download.state == Download.STATE_DOWNLOADING) {
                    itemList.add(R.id.menu_resume);
                }

                //download is failed, stopped or queued
                if (download.state == Download.STATE_FAILED || download.state == Download.STATE_STOPPED || download.state == Download.STATE_QUEUED) {
                    itemList.add(R.id.menu_pause);
                }

                //download is completed
                if (download.state == Download.STATE_COMPLETED) {
                    itemList.add(R.id.menu_resume);
                    itemList.add(R.id.menu_pause);
                }
            }
        } else {
            // A row without an enclosure loses every media entry and the played toggle.
            itemList.add(R.id.menu_resume);
            itemList.add(R.id.menu_pause);
            itemList.add(R.id.menu_delete);
            itemList.add(R.id.menu_media_download);
            itemList.add(R.id.feeditem_context_menu_toggle_played);
        }

        //Download
        boolean hideDownloadItem;

        // menu_download stays only for a row with an enclosure and no tracked download.
        if (it.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null) return;
            if (ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(it.getMediaUrl()) == null) {
                hideDownloadItem = false;
            } else {
                hideDownloadItem = true;
            }
        } else {
            hideDownloadItem = true;
        }

        if (hideDownloadItem) {
            itemList.add(R.id.menu_download);
        }

        // With podcast downloads disabled in the metadata, the media entries go whatever the
        // download state.
        if (!mAppContext.metadata.MetadataSetting.IsAllowPodcastDownload) {
            itemList.add(R.id.menu_resume);
            itemList.add(R.id.menu_pause);
            itemList.add(R.id.menu_delete);
            itemList.add(R.id.menu_media_download);
        }

        menuSheetView.inflateMenu(R.menu.feeditem_context_menu, itemList);

        if (mAppContext.themeManager.isDarkTheme()) {
            menuSheetView.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
        } else {
            menuSheetView.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
        }

        // Read the BottomSheetBehavior from the sheet
        sheet.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog d = (BottomSheetDialog) dialog;

                FrameLayout bottomSheet = (FrameLayout) d.findViewById(R.id.design_bottom_sheet);

                BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
                // Skipping the collapsed state and expanding on show makes the whole menu visible
                // at once.
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        sheet.setContentView(menuSheetView);
        sheet.setCanceledOnTouchOutside(true);
        sheet.setCancelable(true);
        sheet.show();
    }

    /**
     * Starts a download for the row's media URL, passing the row id as text, the title and mp4,
     * then shows a snackbar; nothing happens when the tracker already has a download for that URL
     * or the download manager is missing.
     */
    public void downloadItem(int position) {

        FeedItem it = getFeedItemAt(position);

        if (it == null) return;

        if (ExoDownLoadManger.getSingle() == null) return;

        DownloadTracker tracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();

        Download download = tracker.getDownload(it.getMediaUrl());
        if (download == null) {
            tracker.download(getFragmentManager(), it.getFeedItemId().toString(), it.getTitle(), it.getMediaUrl(), "mp4", new DefaultRenderersFactory(getContext()));
            Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), getResources().getString(R.string.downloading) + ": " + it.getTitle(), 6000);
            mAppContext.themeManager.styleSnackbar(snackbar);
            snackbar.show();
            mMainActivity.updateBanner();
        }

    }

    public final void openChannel(int position) {
        new OpenModuleTask(position).execute();
    }

    /**
     * Opens the module that owns a row's feed: row, then feed from mFeedsById, then module from
     * the database, then the activity's openModule. A missing row, feed or module ends it without
     * opening anything.
     */
    public class OpenModuleTask extends BackgroundTask<Void, Void, Void> {

        public Module module;
        public final int position;

        public OpenModuleTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            try {
                showRefreshSpinnerDelayed();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {

            try {
                FeedItem item = mAdapter.getItem(position);

                if (item == null || item.getFeed() == null) return null;

                Feed feed = mFeedsById.get(item.getFeed().getFeedId());

                if (feed == null) return null;

                module = mAppContext.database.getModule(feed.getModuleId());
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) return;
                if (module != null)
                    mMainActivity.openModule(module.getType(), module.getModuleId(), module.getGuid(), true, true);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Marks rows read according to the module type. Feed, Media and FeedGroup modules mark the
     * whole module by id; a FeedQuery module looks for the metadata query whose module Id and Guid
     * match and runs the first one found, marking nothing when none matches.
     */
    public class MarkAllReadTask extends BackgroundTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshSpinnerDelayed();
        }

        @Override
        public Void doInBackground(Void... params) {

            try {

                if (mModule == null || (!mModule.getType().equals("Feed") && !mModule.getType().equals("Media") && !mModule.getType().equals("FeedGroup"))) {
                    if (mModule != null && mModule.getType().equals("FeedQuery")) {
                        for (MetadataModuleFeedSql moduleFeedSql : mAppContext.metadata.MetadataModuleFeedSqls) {
                            for (MetadataModule module : mAppContext.metadata.MetadataModules) {
                                if (module.Id == moduleFeedSql.ModuleId && module.Guid.equals(mModule.getGuid())) {
                                    mAppContext.database.markReadByQuery(moduleFeedSql.Query);
                                    return null;
                                }
                            }
                        }
                    } else {
                        // Other module types and the All view mark only the items currently loaded in the adapter.
                        List<FeedItem> feedItems = mAdapter.getItems();
                        mAppContext.database.markRead(feedItems);
                    }
                } else {
                    mAppContext.database.markModuleRead(mModuleId);
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return null;
        }

        /**
         * Once rows are marked, the list reloads and unread counts refresh.
         */
        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) return;

            reloadItems();
            finishRefreshing();
            mMainActivity.refreshUnreadCounts();

        }
    }

    /**
     * Confirms first when the setting asks for it; one listener serves both buttons and starts the
     * task only for the positive one.
     */
    public void confirmMarkAllRead() {
        try {
            DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            new MarkAllReadTask().execute();
                            break;
                    }
                }
            };

            if (mAppContext.settings.isConfirmMarkAllRead()) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                builder.setMessage(R.string.confirm_message)
                        .setPositiveButton(getString(R.string.ok), positiveListener)
                        .setNegativeButton(getString(R.string.cancel), positiveListener).show();
            } else {
                new MarkAllReadTask().execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Searchable info from the activity's component supplies suggestions and search configuration;
     * query, close and suggestion events come back to this fragment.
     */
    public final void setupSearchView() {

        mSearchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        mSearchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

        mSearchView.setIconifiedByDefault(true);
        mSearchView.setQueryHint(getString(R.string.search));

        SearchManager searchManager = (SearchManager) mAppContext.getSystemService(Context.SEARCH_SERVICE);

        if (searchManager != null) {
            SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
            mSearchView.setSearchableInfo(info);
        }

        mSearchView.setOnQueryTextListener(this);
        mSearchView.setOnCloseListener(this);
        mSearchView.setOnSuggestionListener(this);

    }

    /**
     * The suggestions adapter returns a Cursor moved to that row; the text is read from
     * SUGGEST_COLUMN_TEXT_1.
     */
    public final String getSuggestionText(int position) {

        Cursor cursor = ((Cursor) mSearchView.getSuggestionsAdapter().getItem(position));
        return cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
    }

    /**
     * Threads null ad rows through a list. Orientation mode first removes every null row, the top
     * one included. Column count and spacing then follow width and layout: 1 or 2 columns and 10
     * rows apart by default, 3 or 6 and 15 or 30 for grids, 2 or 4 and 10 or 20 for TILE, and for
     * magazine X2 and X3 the doubled or tripled count, with spacing five times that.
     */
    public final void insertAdSlots(List<FeedItem> items, boolean isOrientationChange, boolean isLoadMore) {
        if (isOrientationChange) {
            // remove the existing ad slots first
            for (Iterator<FeedItem> iterator = items.iterator(); iterator.hasNext(); ) {
                FeedItem feedItem = iterator.next();
                if (feedItem == null) {
                    iterator.remove();
                }
            }
        }

        int spacing = 10;

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;
        int spanCount = 1;
        int columnCount;

        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (dpWidth >= mEdgeSpacing * 2 + 640 + 20) {
                spanCount = 2;
                columnCount = 2;
            } else {
                columnCount = 1;
            }
            if (dpWidth >= mEdgeSpacing * 2 + 960 + 20) {
                spanCount = 2;
                columnCount = 2;
            }
        } else {
            columnCount = 1;
        }

        if (mModule != null) {
            if (TextUtils.isEmpty(mModule.getLayout()))
                mModule.setLayout(mAppContext.settings.getDefaultLayout());
            if (mModule.getLayout().equals("GRID") || mModule.getLayout().equals("GRID_COMPACT") || mModule.getLayout().equals("TILE")) {

                columnCount = spanCount * 3;
                spacing = columnCount * 5;

                if (mModule.getLayout().equals("TILE")) {
                    spanCount = spanCount * 2;
                    spacing = spanCount * 5;
                    columnCount = spanCount;
                }
            } else if (mModule.getLayout().equals("CARD_MAGAZINE") || mModule.getLayout().equals("CARD_MAGAZINE_X2") || mModule.getLayout().equals("CARD_MAGAZINE_X3") || mModule.getLayout().equals("CARD_MAGAZINE_FLAT") || mModule.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || mModule.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                if (mModule.getLayout().contains("FLAT")) {
                    if (mModule.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        spanCount = spanCount * 2;
                        spacing = spanCount * 5;
                    } else if (mModule.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        spanCount = spanCount * 3;
                        spacing = spanCount * 5;
                    }
                } else {
                    if (mModule.getLayout().equals("CARD_MAGAZINE_X2")) {
                        spanCount = spanCount * 2;
                        spacing = spanCount * 5;
                    } else if (mModule.getLayout().equals("CARD_MAGAZINE_X3")) {
                        spanCount = spanCount * 3;
                        spacing = spanCount * 5;
                    }
                }
                columnCount = spanCount;
            }
        }

        // Load-more continues the pattern: the adapter's size minus columnCount minus 2, modulo
        // spacing + 1, gives the offset. With 1 column, spacing 10 and 56 rows, rest is 53 % 11 =
        // 9, so the first new slot goes at 10 - 9 = 1, completing the run of ten.
        if (isLoadMore && !isOrientationChange) {
            // continue the interval from the items already in the adapter
            int rest = (mAdapter.getItems().size() - columnCount - 2) % (spacing + 1);
            if (items != null) {
                for (int i = spacing - rest; i <= items.size(); i += (spacing + 1)) {
                    items.add(i, null);
                }
            }
        } else if (items != null) {
            // The first slot goes at columnCount, then one every spacing + 1; each insertion
            // shifts the rest, so spacing rows lie between slots. With 1 column and spacing 10 on
            // 30 rows, slots land at 1, 12 and 23.
            for (int i = columnCount; i <= items.size(); i += (spacing + 1)) {
                items.add(i, null);
            }
        }
    }

    /**
     * Routes taps and long presses on rows to handleItemClick and handleItemLongClick; setupLayout
     * calls this each time it sets a layout manager.
     */
    public final void setupItemListeners() {
        ItemClickSupport.addTo(mRecyclerView).setOnItemClickListener((parent, position, v) -> handleItemClick(parent, position, v));
        ItemClickSupport.addTo(mRecyclerView).setOnItemLongClickListener((parent, position, v) -> handleItemLongClick(parent, position, v));
    }

    /**
     * Opens the layout dialog with the current module and this fragment as listener, so the
     * dialog's choices come back through this fragment's listener methods.
     */
    public final void showSpeedDialog() {

        SpeedDialogFragment dialogFragment = SpeedDialogFragment.newInstance();
        dialogFragment.moduleId = mModuleId;
        dialogFragment.module = mModule;

        dialogFragment.listener = this;
        dialogFragment.show(getActivity().getSupportFragmentManager(), "exoVideoPlayerSpeedFragment");
        dialogFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

    }
}
