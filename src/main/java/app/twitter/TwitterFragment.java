/*
 * Shows a Twitter timeline for one configured module in a list. onCreate captures the host
 * activity and application context and prepares the per-tweet action callback. onViewCreated loads
 * the module, sets the action bar title, finds the views and starts TimelineLoadTask. That task
 * initializes the Twitter SDK and builds an adapter for one of four timeline types, then attaches
 * it or shows an error toast. The adapter field is the shared state: the refresh menu item and the
 * swipe gesture act only once it is set, and every callback toggles between the list and the empty
 * view.
 */
package app.twitter;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.metadata.MetadataModuleTwitter;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableListView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.computer.science.information.technology.programming.languages.technical.books.R;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.tweetui.CollectionTimeline;
import com.twitter.sdk.android.tweetui.SearchTimeline;
import com.twitter.sdk.android.tweetui.TimelineResult;
import com.twitter.sdk.android.tweetui.TweetTimelineListAdapter;
import com.twitter.sdk.android.tweetui.TwitterListTimeline;
import com.twitter.sdk.android.tweetui.UserTimeline;

import app.feed.ui.TabHostFragment;
import app.core.util.ColorUtils;
import app.core.util.DensityUtils;
import app.core.util.ErrorLogger;
import app.core.text.NameFormatter;

public class TwitterFragment extends ListFragment implements ObservableScrollViewCallbacks {
    ApplicationContext appContext;
    private MainActivity mainActivity;

    private long moduleId;
    private Module module;

    /**
     * Set in onViewCreated before the load task starts, and read in doInBackground. That order is
     * required for the task to see it.
     */
    private MetadataModuleTwitter twitterModule;
    /**
     * Written by doInBackground and read on the main thread. It stays null if no timeline type
     * matches or if building throws.
     */
    private TweetTimelineListAdapter adapter;

    /**
     * Passed to every adapter as its action callback. Success shows the list and failure shows the
     * empty view.
     */
    private Callback<Tweet> tweetCallback;

    private ProgressBar progressBar;
    private TextView emptyView;
    private ObservableListView listView;

    /**
     * Resolves the theme's actionBarSize in pixels, or -1 when no value is found. The header
     * spacer and the refresh spinner offsets both use it.
     */
    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        int[] attrs = new int[]{
                R.attr.actionBarSize};
        TypedArray a = getActivity().obtainStyledAttributes(tv.data, attrs);
        int actionBarHeight = a.getDimensionPixelSize(0, -1);
        a.recycle();
        return actionBarHeight;
    }

    /**
     * Relies on mainActivity, which onCreate sets earlier in the lifecycle.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Ad
        mainActivity.setAdVisibility(View.GONE);

        // Custom Action Button
        mainActivity.setFloatingButtonVisibility(View.GONE);


        // Back button
        if (!(this.getParentFragment() instanceof TabHostFragment)) {
            // Inside a TabHostFragment the tabs provide navigation, so the back button is only
            // shown for a standalone screen.
            mainActivity.showBackButton();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must be a MainActivity, or this cast throws.
        mainActivity = (MainActivity) getActivity();
        appContext = (ApplicationContext) getActivity().getApplicationContext();

        tweetCallback = new Callback<Tweet>() {
            @Override
            public void success(Result<Tweet> result) {
                listView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }

            @Override
            public void failure(TwitterException exception) {
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        };

        // Without this, onCreateOptionsMenu is not called and the refresh item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.twitter_option_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.twitter, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Nothing to refresh until the timeline's adapter is built (never, when building it failed).
        if (item.getItemId() == R.id.menu_refresh && adapter != null) {
            // Reloads the timeline through the adapter and then shows either the list or the empty
            // view, as the swipe refresh does.
            adapter.refresh(new Callback<TimelineResult<Tweet>>() {
                @Override
                public void success(Result<TimelineResult<Tweet>> result) {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }

                @Override
                public void failure(TwitterException exception) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            });
        }

        // The superclass result is returned, so this item is not reported as consumed here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Required by ObservableScrollViewCallbacks. Only the end of a gesture is handled, in
     * onUpOrCancelMotionEvent.
     */
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // Each branch acts only when the bar's state actually changes, so the media controller gets one
        // hide or show per change.
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isBottomBarShown()) {
                mainActivity.hideBottomBar(null);
                appContext.mediaManager.hideController();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isBottomBarShown()) {
                mainActivity.showBottomBar(null);
                appContext.mediaManager.showController();
            }
        }
    }


    /**
     * The whole setup runs in one try block. Any exception, for example from a missing module or
     * an unparsable theme colour, is logged and skips every later step, leaving the listeners
     * unset.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            Bundle args = getArguments();

            // Module id
            moduleId = args.getLong("ModuleId");

            // Get Module
            module = appContext.database.getModule(moduleId);

            //  Action Bar
            ActionBar actionBar = this.mainActivity.getSupportActionBar();
            // The title is coloured with the contrast colour of the action bar background so it
            // stays readable. Color.parseColor throws on a malformed colour string, which the
            // catch below logs.
            SpannableString title = new SpannableString(NameFormatter.format(appContext, module.getName()));
            title.setSpan(new ForegroundColorSpan(ColorUtils.getContrastColor(Color.parseColor(appContext.themeManager.getCurrentTheme().ActionBarBgColor))), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(title);

            // Must come before TimelineLoadTask starts, because doInBackground reads the consumer
            // key, secret and timeline settings from it.
            twitterModule = appContext.metadataService.getMetadata(module.getGuid());

            final MultiSwipeRefreshLayout swipeRefreshLayout = (MultiSwipeRefreshLayout) this.getView().findViewById(R.id.swipe_container);

            progressBar = (ProgressBar) this.getView().findViewById(R.id.progress);
            emptyView = (TextView) this.getView().findViewById(R.id.empty);
            // ListFragment requires android.R.id.list for its list view. Registering this fragment
            // as the scroll callback drives the bottom bar logic.
            listView = (ObservableListView) this.getView().findViewById(android.R.id.list);
            listView.setScrollViewCallbacks(this);
            listView.setVerticalFadingEdgeEnabled(false);

            // onPostExecute is posted to the main thread and cannot run until this method returns,
            // so the header below is always added before the adapter is set.
            new TimelineLoadTask().execute();

            // The spacer is one action bar height plus 2dp tall, so the first tweet starts below
            // the bar. For example, a 168px bar at density 3 gives 168 + 6 = 174px.
            View headerView = new View(getActivity());
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DensityUtils.dpToPx(appContext, 2.0f));

            headerView.setLayoutParams(params);
            headerView.setMinimumHeight(getActionBarHeight());
            headerView.setClickable(true);
            listView.addHeaderView(headerView);

            // The header takes position 0, so tweets start at position 1 here.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    Toast.makeText(getActivity(), "Click", Toast.LENGTH_LONG).show();
                }
            });

            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Refreshing is cleared in both success and failure, so the spinner never
                    // stays on after a reply. With no adapter yet (or none built) there is nothing
                    // to refresh, and the spinner goes off at once.
                    if (adapter == null) {
                        swipeRefreshLayout.setRefreshing(false);
                        return;
                    }
                    swipeRefreshLayout.setRefreshing(true);
                    adapter.refresh(new Callback<TimelineResult<Tweet>>() {
                        @Override
                        public void success(Result<TimelineResult<Tweet>> result) {
                            swipeRefreshLayout.setRefreshing(false);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        }

                        @Override
                        public void failure(TwitterException exception) {
                            swipeRefreshLayout.setRefreshing(false);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    });


                }
            });

            // Swipe Refresh layout color scheme
            swipeRefreshLayout.setColorSchemeResources(
                    android.R.color.holo_red_light, android.R.color.holo_blue_light,
                    android.R.color.holo_orange_light, android.R.color.holo_green_light
            );

            // The spinner starts at the start margin plus the bar height and rests at the bar
            // height plus the end margin. With a 168px bar and margins of 10px and 20px, that is
            // 178px and 188px.
            int progressBarStartMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
            int progressBarEndMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
            int actionBarHeight = getActionBarHeight();
            swipeRefreshLayout.setProgressViewOffset(false,
                    progressBarStartMargin + actionBarHeight,
                    actionBarHeight + progressBarEndMargin);
            // Both views are passed because the callbacks swap between them, and either one may be
            // on screen when the user swipes.
            swipeRefreshLayout.setSwipeableChildren(android.R.id.list, R.id.empty);

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * onPreExecute shows the progress bar and doInBackground builds the adapter. onPostExecute
     * attaches it, shows a toast if it is null, and hides the progress bar either way.
     */
    private class TimelineLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Credentials come from the module metadata. The SDK is initialized again each
                // time the task runs.
                TwitterAuthConfig authConfig = new TwitterAuthConfig(twitterModule.ConsumerKey, twitterModule.ConsumerSecret);

                Twitter.initialize(new TwitterConfig.Builder(appContext)
                        .logger(new DefaultLogger(Log.ERROR))
                        .twitterAuthConfig(authConfig)
                        .debug(false)
                        .build());

                // The four branches differ only in the timeline built. Each then picks the dark or
                // light tweet style from the theme manager. A null TimelineType throws and is
                // logged. An unknown type matches nothing, so adapter stays null and the toast is
                // shown.
                if (twitterModule.TimelineType.equals("User")) {
                    // "User" shows one account's tweets, with TimelineTypeValue1 as the screen
                    // name, up to 200 per request.
                    UserTimeline userTimeline = new UserTimeline.Builder()
                            .screenName(twitterModule.TimelineTypeValue1)
                            .maxItemsPerRequest(200)
                            .build();
                    if (appContext.themeManager.isDarkTheme()) {
                        adapter = new TweetTimelineListAdapter.Builder(getActivity())
                                .setTimeline(userTimeline)
                                .setViewStyle(com.twitter.sdk.android.R.style.tw__TweetDarkStyle)
                                .setOnActionCallback(tweetCallback)
                                .build();
                    } else {
                        adapter = new TweetTimelineListAdapter.Builder(getActivity())
                                .setTimeline(userTimeline)
                                .setViewStyle(com.twitter.sdk.android.R.style.tw__TweetLightStyle)
                                .setOnActionCallback(tweetCallback)
                                .build();
                    }
                } else if (twitterModule.TimelineType.equals("Search")) {
                    SearchTimeline searchTimeline = new SearchTimeline.Builder()
                            .query(twitterModule.TimelineTypeValue1)
                            .build();
                    if (appContext.themeManager.isDarkTheme()) {
                        adapter = new TweetTimelineListAdapter.Builder(getActivity())
                                .setTimeline(searchTimeline)
                                .setViewStyle(com.twitter.sdk.android.R.style.tw__TweetDarkStyle)
                                .setOnActionCallback(tweetCallback)
                                .build();
                    } else {
                        adapter = new TweetTimelineListAdapter.Builder(getActivity())
                                .setTimeline(searchTimeline)
                                .setViewStyle(com.twitter.sdk.android.R.style.tw__TweetLightStyle)
                                .setOnActionCallback(tweetCallback)
                                .build();
                    }
                } else if (twitterModule.TimelineType.equals("Collection")) {
                    // "Collection" needs a numeric id. A non-numeric TimelineTypeValue1 makes
                    // parseLong throw, so adapter stays null.
                    CollectionTimeline collectionTimeline = new CollectionTimeline.Builder()
                            .id(Long.parseLong(twitterModule.TimelineTypeValue1))
                            .build();
                    if (appContext.themeManager.isDarkTheme()) {
                        adapter = new TweetTimelineListAdapter.Builder(getActivity())
                                .setTimeline(collectionTimeline)
                                .setViewStyle(com.twitter.sdk.android.R.style.tw__TweetDarkStyle)
                                .setOnActionCallback(tweetCallback)
                                .build();
                    } else {
                        adapter = new TweetTimelineListAdapter.Builder(getActivity())
                                .setTimeline(collectionTimeline)
                                .setViewStyle(com.twitter.sdk.android.R.style.tw__TweetLightStyle)
                                .setOnActionCallback(tweetCallback)
                                .build();
                    }
                } else if (twitterModule.TimelineType.equals("List")) {
                    // For lists, TimelineTypeValue2 is the list slug and TimelineTypeValue1 is the
                    // owner's screen name.
                    TwitterListTimeline listTimeline = new TwitterListTimeline.Builder()
                            .slugWithOwnerScreenName(twitterModule.TimelineTypeValue2, twitterModule.TimelineTypeValue1)
                            .build();
                    if (appContext.themeManager.isDarkTheme()) {
                        adapter = new TweetTimelineListAdapter.Builder(getActivity())
                                .setTimeline(listTimeline)
                                .setViewStyle(com.twitter.sdk.android.R.style.tw__TweetDarkStyle)
                                .setOnActionCallback(tweetCallback)
                                .build();
                    } else {
                        adapter = new TweetTimelineListAdapter.Builder(getActivity())
                                .setTimeline(listTimeline)
                                .setViewStyle(com.twitter.sdk.android.R.style.tw__TweetLightStyle)
                                .setOnActionCallback(tweetCallback)
                                .build();
                    }
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // The fragment may be detached while the task runs, and getString or the views
                // would then fail. The progress bar is left as is in that case.
                if (!isAdded()) return;

                if (adapter != null) {
                    listView.setAdapter(adapter);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }

                // Runs for both outcomes, so the spinner goes away whether or not a timeline was
                // built.
                progressBar.setVisibility(View.GONE);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }
}
