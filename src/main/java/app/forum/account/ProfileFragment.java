/*
 * Loads a forum member's profile in the background and shows it as a card of label and value rows
 * under a header with the member's name and avatar, or shows an empty view when there is nothing
 * to show. The module id and an optional user name or id come from the fragment arguments; with
 * neither, the signed-in account's own profile is loaded, signing in first when needed.
 * LoadProfileTask fills the shared user field and builds a new ProfileInfoCard, which reads that
 * field for its header. A load starts when the activity is created, from the refresh menu item and
 * on activity result 111; the search box opens forum search for the module.
 */
package app.forum.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.context.ApplicationContext;
import com.computer.science.information.technology.programming.languages.technical.books.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import app.core.helper.BackgroundTask;
import app.core.helper.MenuIconTinter;
import app.core.api.ForumApi;
import app.core.model.ProfileRow;
import app.core.data.forum.AccountData;
import app.core.data.forum.ProfileDetails;
import app.core.util.ColorUtils;
import app.core.util.DateFormatter;
import app.core.util.ErrorLogger;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class ProfileFragment extends Fragment implements androidx.appcompat.widget.SearchView.OnQueryTextListener, androidx.appcompat.widget.SearchView.OnCloseListener {
    /**
     * The most recent load task; the refresh item checks its status before starting another.
     */
    public LoadProfileTask profileTask;
    /**
     * Set by LoadProfileTask on success and read by ProfileInfoCard's header; it keeps the last
     * loaded profile when a later load fails.
     */
    public ProfileDetails user;
    public ApplicationContext context;
    public CardViewNative statsCard;
    public TextView emptyView;
    public long moduleId;
    public String userName;
    public String userId;
    public AccountData account;

    public final void hideProgress() {
        // Fades the progress bar out, and HideProgressListener sets it to GONE when the fade ends.
        // Nothing happens when the fragment has no view.
        try {
            if (getView() != null) {
                ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                animation.setAnimationListener(new HideProgressListener(progressBar));
                progressBar.startAnimation(animation);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void showProgress() {
        try {
            // getView is not null-checked here; a failure is caught and logged, and the bar is
            // then not shown.
            ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves typing to the search view's default handling; only a submitted
        // query acts.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Opens forum search for this module with the submitted text; returning true marks the
        // query as handled.
        Intent intent = new Intent(context, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        context.startActivity(intent);
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        // getArguments must not be null here. The two user keys are read only when present, so
        // either may stay null; when both are null the task loads the signed-in user's own
        // profile.
        moduleId = args.getLong("ARG_MODULE_ID");
        if (args.containsKey("ARG_USER_NAME"))
            userName = args.getString("ARG_USER_NAME");
        if (args.containsKey("ARG_USER_ID"))
            userId = args.getString("ARG_USER_ID");

        // account comes from the forum manager, and the task reads its config, user and sign-in
        // state.
        account = context.forumManager.getAccountData(moduleId);

        // Both views are found in the activity's view hierarchy and stay hidden until a load
        // finishes and picks which one to show.
        statsCard = (CardViewNative) getActivity().findViewById(R.id.card_profile_stats);
        statsCard.setVisibility(View.GONE);
        emptyView = (TextView) getActivity().findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);

        // This first load does not check profileTask's status, unlike the refresh item.
        profileTask = new LoadProfileTask();
        profileTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 111 reloads the profile, whatever the result code; other codes are
        // ignored.
        switch (requestCode) {
            case 111:
                profileTask = new LoadProfileTask();
                profileTask.execute();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without setHasOptionsMenu, onCreateOptionsMenu is not called and the refresh item does
        // not appear. context is set here because onCreateView and onActivityCreated both use it.
        setHasOptionsMenu(true);
        context = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_profile_option_menu, menu);
        try {
            final MenuItem menuItem = menu.findItem(R.id.menu_refresh);
            // The refresh icon is tinted to match the action bar: white when the contrast color of
            // the bar's background is white, grey600 otherwise. If the theme color cannot be read,
            // the error is logged and the icon keeps its menu default.
            if (ColorUtils.getContrastColor(ColorUtils.parseColor(context.themeManager.getCurrentTheme().ActionBarBgColor)) == Color.WHITE) {
                menuItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(context, menuItem, R.color.white);
            } else {
                menuItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(context, menuItem, R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout follows the current theme and is inflated without a parent.
        if (context.themeManager.isDarkTheme()) {
            return inflater.inflate(R.layout.forum_profile_dark, null);
        } else {
            return inflater.inflate(R.layout.forum_profile_light, null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // A new load starts only when none has run or the last one has finished, so taps
                // during a load do not start loads in parallel.
                if (profileTask == null || profileTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    profileTask = new LoadProfileTask();
                    profileTask.execute();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        setMenuVisibility(true);
    }

    @Override
    public boolean onClose() {
        // Returning false lets the search view close with its default behavior.
        return false;
    }

    /**
     * Loads the profile on a background thread and renders it on the main thread, with the
     * progress bar shown while it runs.
     */
    public class LoadProfileTask extends BackgroundTask<Void, Void, ForumApi.TaskResult<ProfileDetails>> {

        @Override
        public ForumApi.TaskResult<ProfileDetails> doInBackground(Void... params) {
            // result stays null when the account is not signed in or any step throws;
            // onPostExecute then shows the empty view without a toast.
            ForumApi.TaskResult<ProfileDetails> result = null;
            try {
                // The forum config is loaded for the account before any profile call.
                if (account.config == null) {
                    context.forumManager.loadConfig(moduleId);
                }

                // An explicit user from the arguments is fetched straight away, with no sign-in
                // step.
                if (userName != null || userId != null) {
                    result = context.forumManager.getUserProfile(moduleId, userName, userId);
                    return result;
                }

                // For the own profile, the account's user is loaded first when it is missing,
                // signing in with the stored user name and password only if there is no session.
                // The local userName shadows the field, which is null on this path because of the
                // check above.
                if (account.user == null) {
                    if (!context.forumManager.hasSession()) {
                        String userName = context.settings.getUserName(account);
                        String password = context.settings.getPassword(account);
                        context.forumManager.signIn(userName, password);
                    }
                    context.forumManager.loadUser(moduleId);
                }

                // When the account is still not signed in, null is returned and no profile is
                // requested.
                if (!account.isSignedIn())
                    return result;
                result = context.forumManager.getUserProfile(moduleId, account.user.userName, account.user.userId);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return result;
        }

        @Override
        public void onPostExecute(ForumApi.TaskResult<ProfileDetails> result) {
            // is the Fragment still there ?
            if (!isAdded()) {
                return;
            }

            // Rows are added in a fixed order: online, last activity, registration date, post
            // count, following, followers, then custom fields; a null field adds no row. For
            // example, a profile with online true, postCount 42 and nothing else gives two rows,
            // online: yes and post count: 42.
            ArrayList<ProfileRow> rows = new ArrayList<ProfileRow>();
            if (result != null && result.success && result.data != null) {
                user = result.data;
                if (user.online != null) {
                    ProfileRow row = new ProfileRow();
                    row.label = getString(R.string.online);
                    row.value = (user.online ? getString(R.string.yes) : getString(R.string.no));
                    rows.add(row);
                }
                if (user.lastActivity != null) {
                    ProfileRow row = new ProfileRow();
                    row.label = getString(R.string.last_activity);
                    // Dates are formatted in the device's default time zone.
                    row.value = DateFormatter.format(context, user.lastActivity, TimeZone.getDefault());
                    rows.add(row);
                }
                if (user.registeredOn != null) {
                    ProfileRow row = new ProfileRow();
                    row.label = getString(R.string.register_on);
                    row.value = DateFormatter.format(context, user.registeredOn, TimeZone.getDefault());
                    rows.add(row);
                }
                if (user.postCount != null) {
                    ProfileRow row = new ProfileRow();
                    row.label = getString(R.string.post_count);
                    row.value = user.postCount.toString();
                    rows.add(row);
                }
                if (user.followingCount != null) {
                    ProfileRow row = new ProfileRow();
                    row.label = getString(R.string.following_count);
                    row.value = user.followingCount.toString();
                    rows.add(row);
                }
                if (user.followerCount != null) {
                    ProfileRow row = new ProfileRow();
                    row.label = getString(R.string.follower_count);
                    row.value = user.followerCount.toString();
                    rows.add(row);
                }

                if (user.customFields != null) {
                    for (ProfileRow field : user.customFields) {
                        // A custom field is copied only when both its label and its value are
                        // non-empty.
                        if (!TextUtils.isEmpty(field.label) && !TextUtils.isEmpty(field.value)) {
                            ProfileRow row = new ProfileRow();
                            row.label = field.label;
                            row.value = field.value;
                            rows.add(row);
                        }
                    }
                }

                // A successful load with no rows shows the empty view, as a failed one does.
                if (rows.size() > 0) {
                    ProfileInfoCard card = new ProfileInfoCard(context);
                    card.setItems(rows);
                    // The first result attaches the card. Later refreshes pass the new card
                    // through replaceCard instead of calling setCard again.
                    if (statsCard.getCard() == null)
                        statsCard.setCard(card);
                    else statsCard.replaceCard(card);
                    statsCard.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    statsCard.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            } else {
                // On failure, the card is hidden even though user keeps any earlier profile, and a
                // toast shows the server message when it is non-empty.
                statsCard.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                if (result != null && result.message != null && result.message.length() > 0) {
                    Toast.makeText(ProfileFragment.this.getActivity(), result.message, Toast.LENGTH_LONG).show();
                }
            }
            // The progress bar is hidden on both paths, but not when the fragment was detached,
            // because that case returns earlier.
            hideProgress();
        }

        @Override
        public void onPreExecute() {
            // Runs before doInBackground, so the progress bar is visible for every load, refreshes
            // included.
            showProgress();
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * A list card with one row per ProfileRow, built anew for each successful load; its header is
     * taken from the fragment's user field at the time the card is initialised.
     */
    public class ProfileInfoCard extends CardWithList {
        public List<CardWithList.ListObject> items;
        public List<ProfileRow> rows;

        public ProfileInfoCard(Context context) {
            super(context);
        }

        @Override
        public int getChildLayoutId() {
            // Each row uses the dark or light row layout for the current theme.
            if (context.themeManager.isDarkTheme()) {
                return R.layout.forum_profile_cardwithlist_item_dark;
            } else {
                return R.layout.forum_profile_cardwithlist_item_light;
            }
        }

        @Override
        public CardHeader initCardHeader() {
            // The title falls back to the generic info string when there is no display name, and
            // an empty avatar URL becomes null so the header shows a default avatar.
            final HeaderCard headerCard = new HeaderCard(getContext());
            if (user != null && !TextUtils.isEmpty(user.displayName))
                headerCard.setTitle(user.displayName);
            else headerCard.setTitle(getString(R.string.info));
            if (user != null && !TextUtils.isEmpty(user.avatarUrl))
                headerCard.avatarUrl = user.avatarUrl;
            else headerCard.avatarUrl = null;

            return headerCard;
        }

        @Override
        public void initCard() {
        }

        @Override
        public List<CardWithList.ListObject> initChildren() {
            items = new ArrayList<CardWithList.ListObject>();
            // rows must be set through setItems before initChildren runs, because it iterates them without a
            // null check. Every row gets the same icon.
            for (final ProfileRow row : rows) {
                InfoRow optionsRow = new InfoRow(this);
                optionsRow.label = row.label;
                optionsRow.value = row.value;
                optionsRow.iconRes = R.drawable.label_variant_outline;
                items.add(optionsRow);
            }

            return items;
        }

        @Override
        public View setupChildView(int position, CardWithList.ListObject item, View view, ViewGroup parent) {
            // Each row view shows its label, its value and the shared icon.
            TextView titleView = (TextView) view.findViewById(R.id.row_label);
            TextView valueView = (TextView) view.findViewById(R.id.row_value);
            ImageView iconView = (ImageView) view.findViewById(R.id.icon);

            InfoRow row = (InfoRow) item;
            titleView.setText(row.label);
            // Values over 20 characters are cut to their first 19 plus an ellipsis, so a
            // 25-character value shows as 19 characters and "...". row.value must not be null
            // here.
            if (row.value.length() > 20) {
                valueView.setText(row.value.substring(0, 19) + "...");
            } else {
                valueView.setText(row.value);
            }

            iconView.setImageResource(row.iconRes);
            // The icon takes the value text's color, so it follows the theme's row color.
            iconView.setColorFilter(valueView.getCurrentTextColor());

            return view;
        }

        public void setItems(List<ProfileRow> items) {
            // rows is assigned before init, which builds the header and the children from it, so
            // setItems must be called before the card is shown.
            this.rows = items;
            init();
        }

        public class HeaderCard extends CardHeader {

            /**
             * Set by initCardHeader; null or empty selects the theme's default avatar.
             */
            public String avatarUrl;

            public HeaderCard(Context context) {
                // Uses a custom header layout that holds the avatar view and the title.
                super(context, R.layout.forum_profile_cardwithlist_header_info);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                if (view != null) {
                    SimpleDraweeView headerIcon = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                    if (headerIcon != null) {
                        try {
                            // With no avatar URL, a default avatar that matches the theme is
                            // shown. initCardHeader sets avatarUrl to null whenever the user's URL is empty.
                            if (TextUtils.isEmpty(avatarUrl)) {
                                if (context.themeManager.isDarkTheme()) {
                                    headerIcon.setController(
                                            Fresco.newDraweeControllerBuilder()
                                                    .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build())
                                                    .setAutoPlayAnimations(false)
                                                    .setOldController(headerIcon.getController())
                                                    .build());
                                } else {
                                    headerIcon.setController(
                                            Fresco.newDraweeControllerBuilder()
                                                    .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build())
                                                    .setAutoPlayAnimations(false)
                                                    .setOldController(headerIcon.getController())
                                                    .build());
                                }
                            } else {
                                // A remote avatar is loaded from its URL. Each branch passes the
                                // previous controller so Fresco can reuse it, and animated images
                                // do not play on their own.
                                headerIcon.setController(Fresco.newDraweeControllerBuilder()
                                        .setUri(Uri.parse(avatarUrl))
                                        .setAutoPlayAnimations(false)
                                        .setOldController(headerIcon.getController())
                                        .build());
                            }
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }
                    }

                    TextView titleView = (TextView) view.findViewById(R.id.card_header_title);
                    if (titleView != null) {
                        // The header title is set from initCardHeader's title after the avatar. An exception while
                        // setting up the image is logged and does not skip the title.
                        titleView.setText(mTitle);
                        if (context.themeManager.isDarkTheme()) {
                            titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

        public class InfoRow extends CardWithList.DefaultListObject {
            public String label;
            public String value;
            public int iconRes;

            public InfoRow(Card parentCard) {
                super(parentCard);
                // Each row gets its click listener when it is constructed.
                addClickListener();
            }

            public final void addClickListener() {
                setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView listView, View view, int position, CardWithList.ListObject item) {
                        InfoRow row = (InfoRow) item;
                        // The toast shows the untruncated value that setupChildView may have shortened.
                        Toast.makeText(context, row.value, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Hides the progress bar once the fade-out ends; the fade alone does not change the bar's
     * visibility.
     */
    public class HideProgressListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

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
