/*
 * Shows one forum module's conversations as a paged list and hands a tapped conversation to the
 * hosting activity. ConversationLoadTask fetches page number page + 1 with pageSize items from the
 * forum manager. On success it advances page and appends the items to one shared
 * ConversationAdapter. The scroll listener starts the next fetch when the last row is visible, and
 * refresh or a reload result from the new-conversation screen reset page to -1 and hasMoreItems to
 * true before fetching again. A page shorter than pageSize ends paging and removes the loading
 * footer.
 */
package app.forum.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.computer.science.information.technology.programming.languages.technical.books.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import app.core.api.ForumApi;
import app.core.data.forum.AccountData;
import app.core.data.forum.Conversation;
import app.core.data.forum.ConversationPage;
import app.core.helper.BackgroundTask;
import app.core.helper.MenuIconTinter;
import app.core.util.ColorUtils;
import app.core.util.DateFormatter;
import app.core.util.DensityUtils;
import app.core.util.ErrorLogger;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ForumConversationBoxFragment extends Fragment {
    private ApplicationContext appContext;
    private long moduleId;
    private ListView listView;
    private TextView emptyView;
    private ConversationAdapter adapter;
    /**
     * Null until the first fetch; onActivityCreated treats null as nothing loaded yet, and the
     * scroll and refresh paths start a new task only once this one reports FINISHED.
     */
    private ConversationLoadTask loadTask;
    /**
     * Index of the last page loaded successfully; -1 means none, so the next request asks for page
     * 0. A failed fetch leaves it unchanged, so a retry asks for the same page again.
     */
    private int page = -1;
    /**
     * Also the cut-off for the last page: with 45 conversations the fetches return 20, 20 and 5
     * items, and the page of 5 sets hasMoreItems to false.
     */
    private int pageSize = 20;
    private View footerView;
    /**
     * Gates both scroll-triggered fetches and the adding of the loading footer; a short page
     * clears it, and refresh or reload set it again.
     */
    private boolean hasMoreItems = true;
    private AccountData account;
    private OnConversationSelectedListener listener;
    /**
     * Checked by the scroll listener before it starts a fetch; onPostExecute sets it false after a
     * successful page.
     */
    private boolean loading = false;

    /**
     * Reads actionBarSize from the activity theme, because value.data of a new TypedValue is 0 and
     * no style resource is given; returns -1 when the attribute has no value.
     */
    public int getActionBarHeight() {
        TypedValue value = new TypedValue();
        int[] attrs = {R.attr.actionBarSize};
        TypedArray values = getActivity().obtainStyledAttributes(value.data, attrs);
        int actionBarHeight = values.getDimensionPixelSize(0, -1);
        values.recycle();
        return actionBarHeight;
    }

    /**
     * Fades the progress bar out instead of hiding it at once; HideProgressListener sets it GONE
     * when the animation ends. Does nothing once the fragment has no view.
     */
    private void fadeOutProgress() {
        try {
            if (getView() != null) {
                final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                Animation animationFadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                animationFadeOut.setAnimationListener(new HideProgressListener(progressBar));
                progressBar.startAnimation(animationFadeOut);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * position comes from the ListView, which counts the spacer header as 0, so the adapter index
     * is position - 1. For example, the first conversation is tapped at position 1 and read as
     * item 0. The item is stored in the shared selection holder before the listener runs, so the
     * receiver can read it there.
     */
    private void openConversation(int position) {
        Conversation selectedItem = adapter.getItem(position - 1);
        appContext.selection.selectedItemHolder = selectedItem;
        listener.onConversationSelected(moduleId, selectedItem.conversationId);
    }

    private void showProgress() {
        try {
            ((ProgressBar) getView().findViewById(R.id.progress)).setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Builds the list once the view exists: up button, themed empty text, spacer header, click and
     * scroll listeners, and the loading footer. It then either starts the first fetch or, if a
     * finished task remains from an earlier view, shows the existing adapter.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View v = getView();

        try {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // Must be read before account is looked up, as the lookup uses it.
            moduleId = getArguments().getLong("ARG_MODULE_ID");
            account = appContext.forumManager.getAccountData(moduleId);

            emptyView = (TextView) v.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            listView = (ListView) v.findViewById(R.id.list);
            listView.setVisibility(View.GONE);

            // Spacer header below the action bar
            View view = new View(getActivity());
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight()
                    + DensityUtils.dpToPx(appContext, 2.0F)));
            view.setMinimumHeight(getActionBarHeight());
            // A clickable spacer takes its own taps, so the item click listener is not called for
            // position 0, which openConversation would turn into index -1.
            view.setClickable(true);

            // The header is added before any adapter is set, which older ListView versions
            // require.
            listView.addHeaderView(view);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View currentView, int position, long id) {
                    openConversation(position);
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // True when the last row is visible, which is the footer while it is attached.
                    // For example, firstVisibleItem 15 plus visibleItemCount 7 equals
                    // totalItemCount 22 (header, 20 rows, footer).
                    if (hasMoreItems
                            && (visibleItemCount > 0 && totalItemCount > 0 && (firstVisibleItem + visibleItemCount == totalItemCount))) {
                        // Requiring a FINISHED task stops repeated scroll callbacks from starting
                        // overlapping fetches for the same page. A null task, before the first
                        // fetch, starts nothing here.
                        if (!loading && loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                            loadTask = new ConversationLoadTask();
                            loadTask.execute();
                        }
                    }

                }
            });

            // The loading footer exists only while more pages are expected and is removed in
            // onPostExecute after a short page. It is not selectable, so a tap on it opens nothing.
            if (hasMoreItems) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                footerView = inflater.inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }

            // A non-null task means the fields outlived an earlier view, so the new list is filled
            // from the adapter instead of fetching again. If that task is still running, its
            // onPostExecute attaches the adapter to the new list.
            if (loadTask != null) {
                if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    // If thread is already finished executing, assign
                    // result to adapter
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Reached when a finished task left no adapter, meaning the first fetch
                        // failed, so only the empty text is shown.
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // First creation: start the fetch for page 0.
                loadTask = new ConversationLoadTask();
                loadTask.execute();
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 8: new conversation request
        if (requestCode == 8) {
            // Result 1 clears the list and resets page to -1 and hasMoreItems, so the reload
            // starts again at page 0 and pages on.
            switch (resultCode) {
                case 1:
                    // RELOAD
                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }
                    page = -1;
                    hasMoreItems = true;
                    loadTask = new ConversationLoadTask();
                    loadTask.execute();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fails at once with a descriptive ClassCastException if the activity does not implement the
     * listener, since openConversation calls it without a check.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            listener = (OnConversationSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnConversationSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Set here because onActivityCreated, the adapter and the load task reach the forum and
        // theme managers through it.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

        try {
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            MenuItem newConversationItem = menu.findItem(R.id.menu_new_conversation);
            // The tint is chosen by comparing the parsed ActionBarBgColor with Color.WHITE; every
            // other color gets grey600.
            if (ColorUtils.parseColor(appContext.themeManager.getCurrentTheme().ActionBarBgColor) == Color.WHITE) {
                refreshItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refreshItem, R.color.white);
                newConversationItem.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, newConversationItem, R.color.white);
            } else {
                refreshItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refreshItem, R.color.grey600);
                newConversationItem.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, newConversationItem, R.color.grey600);
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.forum_conversation_box, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // Ignored while a fetch is running, so a refresh never overlaps a page load;
                // otherwise the list is cleared and paging restarts at page 0.
                if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }
                    page = -1;
                    hasMoreItems = true;
                    loadTask = new ConversationLoadTask();
                    loadTask.execute();
                }
                break;
            case R.id.menu_new_conversation:
                // Without a signed-in account the sign-in screen opens instead. Only the signed-in
                // path starts the new-conversation screen, with request code 8, which
                // onActivityResult checks.
                if (!account.isSignedIn()) {
                    Intent signInIntent = new Intent(appContext, ForumSignInActivity.class);
                    signInIntent.putExtra("ARG_MODULE_ID", moduleId);
                    appContext.startActivity(signInIntent);
                } else {
                    Intent newConversationIntent = new Intent(appContext, ForumNewConversationActivity.class);
                    newConversationIntent.putExtra("ARG_MODULE_ID", moduleId);
                    getActivity().startActivityForResult(newConversationIntent, 8);
                }

                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Re-enabled each time the menu is prepared; whether a fetch is running is checked when
        // the item is selected.
        MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
        refreshItem.setEnabled(true);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        setMenuVisibility(true);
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
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
    }

    /**
     * Receives the module id and the tapped conversation's id; the full item is already in
     * appContext.selection.selectedItemHolder.
     */
    public interface OnConversationSelectedListener {
        public void onConversationSelected(Long moduleId, String conversationId);
    }

    /**
     * Runs one page fetch: onPreExecute hides the empty text and shows progress, doInBackground
     * asks for page + 1, and onPostExecute applies the result on the UI.
     */
    private class ConversationLoadTask extends BackgroundTask<Void, Void, ForumApi.TaskResult<ConversationPage>> {
        @Override
        public void onPreExecute() {
            emptyView.setVisibility(View.GONE);
            showProgress();
        }

        @Override
        public ForumApi.TaskResult<ConversationPage> doInBackground(Void... params) {
            try {
                // Reads page when it runs, so page must not change until onPostExecute. Any
                // exception becomes a null result, which is handled as a failure.
                return appContext.forumManager.getConversationPage(moduleId, page + 1, pageSize);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(ForumApi.TaskResult<ConversationPage> result) {
            // The fragment may have been detached while the fetch ran; resources and views are not
            // touched then, and the result is dropped.
            if (!isAdded()) {
                return;
            }
            // A successful but empty page still counts here: page advances, and because 0 is less
            // than pageSize, paging stops.
            if (result != null && result.success && result.data != null && result.data.conversations != null) {
                page++;
                // The first successful page creates the adapter over its own list. Later pages,
                // and the first page after a refresh has cleared the adapter, are appended with
                // addAll.
                if (adapter == null) {
                    if (appContext.themeManager.isDarkTheme()) {
                        adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box,
                                result.data.conversations, R.layout.forum_conversation_box_card_dark);
                    } else {
                        adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box,
                                result.data.conversations, R.layout.forum_conversation_box_card_light);
                    }
                    listView.setAdapter(adapter);
                } else {
                    adapter.addAll(result.data.conversations);
                    // A list view built while this task ran has no adapter yet, so the adapter is
                    // attached here.
                    if (listView.getAdapter() == null) {
                        listView.setAdapter(adapter);
                    }
                }

                if (result.data.conversations.size() < pageSize) {
                    hasMoreItems = false;
                }

                if (!hasMoreItems) {
                    listView.removeFooterView(footerView);
                }

                // For example, a successful first page with no conversations leaves the count at 0
                // and shows the empty text.
                if (adapter == null || adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }

                // Scroll to top for first page
                if (page == 0) {
                    // Moves to the first conversation row, just below the spacer header.
                    listView.setSelectionAfterHeaderView();
                }
                loading = false;
                fadeOutProgress();
            } else {
                // page and hasMoreItems stay as they were, so the next scroll or refresh asks for
                // the same page.
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);

                // A non-empty message from the result takes precedence; a null result, as after an
                // exception, falls back to the standard error text.
                String message = getString(R.string.standard_error_message);
                if (result != null && result.message != null && result.message.length() > 0) {
                    message = result.message;
                }

                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

            }
            fadeOutProgress();
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

    }

    /**
     * Built on the same list object it holds as conversations, so the list getView reads also
     * reflects the rows that ArrayAdapter.addAll and clear add and remove.
     */
    private class ConversationAdapter extends ArrayAdapter<Conversation> {
        private List<Conversation> conversations;
        private int layoutResId;
        private ApplicationContext appContext;
        private LayoutInflater inflater;

        public ConversationAdapter(Context context, int textViewResourceId, List<Conversation> conversations,
                                   int itemLayoutResId) {
            super(context, textViewResourceId, conversations);
            appContext = (ApplicationContext) context.getApplicationContext();
            this.conversations = conversations;
            this.layoutResId = itemLayoutResId;
            this.inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        /**
         * A given convertView is reused with its ViewHolder tag, so the findViewById lookups run
         * once per row view. Every field is set on each call because a recycled row still shows
         * the previous conversation's values.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;

            try {
                ViewHolder holder = null;
                if (convertView == null) {
                    view = inflater.inflate(layoutResId, null, false);
                    holder = new ViewHolder();
                    holder.authorView = (TextView) view.findViewById(R.id.conversationauthor);
                    holder.timeView = (TextView) view.findViewById(R.id.conversationtime);
                    holder.titleView = (TextView) view.findViewById(R.id.conversationtitle);
                    holder.shortContentView = (TextView) view.findViewById(R.id.shortcontent);
                    holder.avatarView = (SimpleDraweeView) view.findViewById(R.id.usericon);
                    view.setTag(holder);
                } else {
                    view = convertView;
                    holder = (ViewHolder) view.getTag();
                }

                Conversation conversation = conversations.get(position);
                String iconUrl = null;
                String userName = null;
                if (conversation.extras != null) {
                    // extras maps author keys to per-user maps; icon_url is read as a String, and
                    // username arrives as bytes decoded with the platform default charset.
                    if (conversation.extras.containsKey(conversation.author)) {
                        HashMap<String, Object> author = (HashMap<String, Object>) conversation.extras
                                .get(conversation.author);
                        if (author.containsKey("icon_url")) {
                            iconUrl = (String) author.get("icon_url");
                        }
                        if (author.containsKey("username")) {
                            userName = new String((byte[]) author.get("username"));
                        }
                    }

                    // set icon
                    if (iconUrl != null && iconUrl.length() > 0) {
                        // Fresco receives the row's old controller so it can be reused for the new
                        // image.
                        final Uri imageUri = Uri.parse(iconUrl);
                        final DraweeController controller = Fresco.newDraweeControllerBuilder()
                                .setUri(imageUri).setAutoPlayAnimations(true).setOldController(holder.avatarView.getController()).build();
                        holder.avatarView.setController(controller);
                    } else {
                        // With no usable icon URL, the themed default avatar replaces whatever a
                        // recycled row showed.
                        if (appContext.themeManager.isDarkTheme()) {
                            holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
                        } else {
                            holder.avatarView.setImageResource(R.drawable.default_avatar_light);
                        }
                    }
                } else {
                    // No extras: the default avatar, so a recycled row drops the previous picture.
                    holder.avatarView.setImageResource(appContext.themeManager.isDarkTheme()
                            ? R.drawable.default_avatar_dark : R.drawable.default_avatar_light);
                }

                // The decoded username is shown when present; otherwise the raw author value is
                // shown.
                String authorName = userName != null ? userName : conversation.author;

                holder.authorView.setText(authorName);

                Date time = conversation.date;
                if (time != null) {
                    holder.timeView.setVisibility(View.VISIBLE);
                    // Conversations from today show a time, older ones a date, both in the
                    // device's default time zone.
                    if (DateFormatter.isSameDay(time, new Date())) {
                        holder.timeView.setText(DateFormatter.formatTime(appContext, time, TimeZone.getDefault()));
                    } else {
                        holder.timeView.setText(DateFormatter.formatDate(appContext, time, TimeZone.getDefault()));
                    }

                } else {
                    // An empty text instead of GONE keeps the row layout the same for undated
                    // conversations and clears a recycled row's old time.
                    holder.timeView.setVisibility(View.VISIBLE);
                    holder.timeView.setText("");
                }

                if (appContext.themeManager.isDarkTheme()) {
                    holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                    holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    holder.shortContentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                } else {
                    holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    holder.shortContentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                }

                // A missing or empty title hides the view, so no blank line remains in the card.
                if (conversation.title != null && conversation.title.length() > 0) {
                    holder.titleView.setVisibility(View.VISIBLE);
                    holder.titleView.setText(conversation.title);
                } else {
                    holder.titleView.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return view;
        }

    }

    /**
     * Holds a row's child views; getView stores it as the row view's tag.
     */
    private class ViewHolder {
        TextView authorView;
        TextView timeView;
        TextView titleView;
        TextView shortContentView;
        SimpleDraweeView avatarView;
    }

    /**
     * Hides the bar only after the fade has finished, so it does not disappear before the
     * animation plays.
     */
    private class HideProgressListener implements Animation.AnimationListener {
        private ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }
}
