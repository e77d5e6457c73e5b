/*
 * Shows a forum module's account screen as two cards, one with account actions and one with
 * forum-wide links, plus a search entry in the options menu. When the host activity is created,
 * the fragment reads the module id, fetches the account data, hides both cards and starts
 * LoadAccountTask, which loads the missing config and user (signing in first when there is no
 * session) and then builds fresh cards, shows them, fades out the progress bar and rebuilds the
 * menu. Each card picks its rows from the account's sign-in state and feature flags, and each
 * row's action string is mapped by its click listener to an activity started with the module id.
 * Signing out clears the user and the stored credentials, runs SignOutTask and asks MainActivity
 * to refresh the module. The fields app, moduleId and account are shared by every inner class, so
 * onCreate and onActivityCreated must run before any task or card reads them.
 */
package app.forum.account;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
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

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSettingsActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.appyet.context.ApplicationContext;
import com.computer.science.information.technology.programming.languages.technical.books.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.core.data.forum.AccountData;
import app.core.util.ColorUtils;
import app.core.util.ErrorLogger;
import app.core.helper.BackgroundTask;
import app.core.helper.MenuIconTinter;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own SearchView listener; initSearchView registers this instance for both query-text
 * and close events.
 */
public class AccountFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    /**
     * Set only in onCreateOptionsMenu and null until the menu is first built, which is why
     * onQueryTextSubmit checks it before collapsing.
     */
    public MenuItem searchMenuItem = null;
    public ApplicationContext app;
    /**
     * Read from the fragment arguments and passed as ARG_MODULE_ID in every intent this fragment
     * starts, so each launched screen works on the same forum module.
     */
    public long moduleId;
    /**
     * Shared, mutable state: the cards read it while building rows, LoadAccountTask fills config
     * and user, and the sign-out dialog sets user back to null.
     */
    public AccountData account;
    /**
     * Found in the activity's view hierarchy, not in this fragment's own view; its card content is
     * set on the first load and replaced on later loads.
     */
    public CardViewNative accountCard;
    public CardViewNative forumCard;
    /**
     * Holds the most recent load so the refresh menu item can check its status before starting
     * another one.
     */
    public LoadAccountTask loadTask;
    public SearchView searchView;

    @Override
    public boolean onQueryTextChange(String query) {
        // Returning false leaves each keystroke to the SearchView's default handling; a search
        // only starts on submit.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Sends the query and the module id to the search screen; the search itself runs there.
        Intent intent = new Intent(app, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        app.startActivity(intent);

        // Collapsing after submit means that on return the search shows as an icon again instead
        // of the old query.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        // True tells the SearchView the submit was handled, so it takes no default action of its
        // own.
        return true;
    }

    @Override
    public boolean onClose() {
        // False lets the SearchView clear and iconify itself as it normally would.
        return false;
    }

    /**
     * Loads whatever account state is missing, then rebuilds both cards; it is started from
     * onActivityCreated, from onActivityResult and from the refresh menu item.
     */
    public class LoadAccountTask extends BackgroundTask<Void, Void, Boolean> {
        @Override
        public void onPreExecute() {
            showProgress();
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // Config is fetched only when the account has none, so later refreshes skip this
                // call.
                if (account.config == null) {
                    app.forumManager.loadConfig(moduleId);
                }

                // A null user triggers a reload; this is also the state the sign-out dialog leaves
                // behind, so the next load after signing out comes through here again.
                if (account.user == null) {
                    // Without a live session the stored username and password are used to sign in
                    // before the user is loaded.
                    if (!app.forumManager.hasSession()) {
                        final String username = app.settings.getUserName(account);
                        final String password = app.settings.getPassword(account);
                        app.forumManager.signIn(username, password);
                    }

                    app.forumManager.loadUser(moduleId);
                }
                return true;
            } catch (Exception ex) {
                // Any failure in config, sign-in or user loading is logged and ends the load with
                // false. onPostExecute does not read this result, so the cards are still built
                // from whatever state the account has.
                ErrorLogger.log(ex);
            }

            return false;
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

        @Override
        public void onPostExecute(Boolean result) {
            // The fragment may have been detached while loading ran; stopping here avoids building
            // views and calling getActivity without a host.
            if (!isAdded()) {
                return;
            }

            // account card
            CardWithList accountCard = new AccountCard(app);
            accountCard.init();
            // The first load has no card in the view yet and uses setCard; later loads swap the
            // content with replaceCard.
            if (AccountFragment.this.accountCard.getCard() == null) {
                AccountFragment.this.accountCard.setCard(accountCard);
            } else {
                AccountFragment.this.accountCard.replaceCard(accountCard);
            }
            AccountFragment.this.accountCard.setVisibility(View.VISIBLE);

            // forum card
            CardWithList forumCard = new ForumCard(app);
            forumCard.init();
            if (AccountFragment.this.forumCard.getCard() == null) {
                AccountFragment.this.forumCard.setCard(forumCard);
            } else {
                AccountFragment.this.forumCard.replaceCard(forumCard);
            }

            AccountFragment.this.forumCard.setVisibility(View.VISIBLE);

            fadeOutProgress();
            // The menu's search follows the loaded config and user, so the menu is built again.
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Card with forum-wide links (people, statistics) whose rows depend only on the account's
     * feature flags, not on sign-in.
     */
    public class ForumCard extends CardWithList {

        public ForumCard(Context context) {
            super(context);
        }

        /**
         * No extra card setup is needed; header and rows come from initCardHeader and
         * initChildren.
         */
        @Override
        public void initCard() {
        }

        @Override
        public CardHeader initCardHeader() {
            ForumHeaderCard header = new ForumHeaderCard(getContext());
            header.setTitle(getString(R.string.forum));
            return header;
        }

        /**
         * Header shared in layout with the account header; avatarUrl is never assigned in
         * ForumCard.initCardHeader, so here it stays null and the avatar view is hidden.
         */
        public class ForumHeaderCard extends CardHeader {

            public String avatarUrl;

            public ForumHeaderCard(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                // Returning early on a null view leaves nothing to bind.
                if (view == null) return;

                // Avatar
                final SimpleDraweeView avatar = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                if (avatar != null) {
                    if (TextUtils.isEmpty(avatarUrl)) {
                        avatar.setVisibility(View.GONE);
                    } else {
                        // An unparsable URL or a failed controller build is logged and leaves the
                        // avatar view as it was.
                        try {
                            final ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build();
                            final DraweeController controller = Fresco.newDraweeControllerBuilder()
                                    .setImageRequest(request)
                                    .setAutoPlayAnimations(false)
                                    .setOldController(avatar.getController())
                                    .build();
                            // Passing the old controller lets Fresco reuse it rather than start
                            // from scratch when the header is bound again.
                            avatar.setController(controller);
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }
                    }
                }

                //Title
                final TextView title = (TextView) view.findViewById(R.id.card_header_title);
                if (title != null) {
                    title.setText(mTitle);
                    // The title colour follows the current theme, matching the light or dark row
                    // layouts chosen in getChildLayoutId.
                    if (app.themeManager.isDarkTheme()) {
                        title.setTextColor(app.getResources().getColor(R.color.theme_dark_title));
                    } else {
                        title.setTextColor(app.getResources().getColor(R.color.theme_light_title));
                    }
                }
            }
        }

        @Override
        public int getChildLayoutId() {
            // The row layout follows the theme; both layouts must contain row_label, row_value and
            // icon for setupChildView to work.
            if (app.themeManager.isDarkTheme()) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        /**
         * Rebuilt from scratch on every initChildren call, so rows never pile up across reloads.
         */
        public List<CardWithList.ListObject> childItems;

        @Override
        public List<CardWithList.ListObject> initChildren() {
            // The list can be empty when neither people nor statistics is enabled, leaving the
            // card with a header only.
            childItems = new ArrayList<CardWithList.ListObject>();

            if (account.isPeopleEnabled()) {
                ForumRowItem person = new ForumRowItem(this);
                person.title = getString(R.string.people);
                person.action = "PEOPLE";
                person.iconRes = R.drawable.account_outline;
                childItems.add(person);
            }

            if (account.isStatisticsEnabled()) {
                ForumRowItem statistics = new ForumRowItem(this);
                statistics.title = getString(R.string.statistics);
                statistics.action = "STATISTICS";
                statistics.iconRes = R.drawable.label_variant_outline;
                childItems.add(statistics);
            }

            return childItems;
        }

        @Override
        public View setupChildView(int position, CardWithList.ListObject object, View contentView, ViewGroup parent) {

            // Views are looked up by id on each bind; a layout without one of these ids would fail
            // at the setText or setImageResource call.
            TextView row_label = (TextView) contentView.findViewById(R.id.row_label);
            TextView row_value = (TextView) contentView.findViewById(R.id.row_value);
            ImageView icon = (ImageView) contentView.findViewById(R.id.icon);

            ForumRowItem item = (ForumRowItem) object;
            row_label.setText(item.title);
            // Rows here never set a subtitle, so the value text is null and TextView shows it as
            // empty.
            row_value.setText(item.subtitle);
            icon.setImageResource(item.iconRes);

            // Tinting the icon with the value text's colour makes it follow the light or dark row
            // layout without a separate colour per theme.
            icon.setColorFilter(row_value.getCurrentTextColor());

            return contentView;
        }

        /**
         * One forum row; action is the key the click listener matches against, and it must equal a
         * string used in initChildren.
         */
        public class ForumRowItem extends CardWithList.DefaultListObject {
            public String title;
            public String subtitle;
            public int iconRes;
            public String action;

            public ForumRowItem(Card parentCard) {
                super(parentCard);
                // The listener is attached in the constructor, so every row made in initChildren
                // is clickable without any further call.
                setupClickListener();
            }

            public final void setupClickListener() {
                setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView parent, View view, int position, CardWithList.ListObject object) {
                        // The row that was clicked arrives as the object argument, so its action
                        // is read from there rather than from this instance.
                        ForumRowItem item = (ForumRowItem) object;

                        // Action strings are compared exactly; a row whose action matches no
                        // branch does nothing when clicked.
                        if (item.action.equals("STATISTICS")) {
                            Intent intent = new Intent(app, ForumStatisticsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            app.startActivity(intent);
                        } else if (item.action.equals("PEOPLE")) {
                            Intent intent = new Intent(app, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            app.startActivity(intent);
                        }
                    }
                });
            }
        }
    }

    /**
     * Card with the user's account actions; its header and rows switch between signed-out and
     * signed-in sets.
     */
    public class AccountCard extends CardWithList {

        public AccountCard(Context context) {
            super(context);
        }

        @Override
        public void initCard() {
        }

        /**
         * The header is rebuilt each time, so it follows sign-in changes after a reload.
         */
        @Override
        public CardHeader initCardHeader() {
            AccountHeaderCard header = new AccountHeaderCard(getContext());
            // The username becomes the title only when signed in and non-empty; for example, a
            // signed-in user with an empty username still gets the generic account title and no
            // avatar URL.
            if ((account.isSignedIn()) && (!TextUtils.isEmpty(account.user.userName))) {
                header.setTitle(account.user.userName);
                header.avatarUrl = account.user.avatarUrl;
            } else {
                header.setTitle(getString(R.string.account));
            }
            return header;
        }

        /**
         * Unlike the forum header, this one always shows an avatar: the user's image when a URL is
         * set, otherwise a bundled default.
         */
        public class AccountHeaderCard extends CardHeader {

            public String avatarUrl;

            public AccountHeaderCard(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                if (view == null) return;

                // Avatar
                final SimpleDraweeView avatar = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                if (avatar != null) {
                    try {
                        // With no URL the bundled default avatar is loaded from resources, dark or
                        // light to match the theme.
                        if (TextUtils.isEmpty(avatarUrl)) {
                            if (app.themeManager.isDarkTheme()) {
                                final ImageRequest request = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build();
                                final DraweeController controller = Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(request)
                                        .setAutoPlayAnimations(false)
                                        .setOldController(avatar.getController())
                                        .build();
                                avatar.setController(controller);
                            } else {
                                final ImageRequest request = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build();
                                final DraweeController controller = Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(request)
                                        .setAutoPlayAnimations(false)
                                        .setOldController(avatar.getController())
                                        .build();
                                avatar.setController(controller);
                            }
                        } else {
                            final ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build();
                            final DraweeController controller = Fresco.newDraweeControllerBuilder()
                                    .setImageRequest(request)
                                    .setAutoPlayAnimations(false)
                                    .setOldController(avatar.getController())
                                    .build();
                            avatar.setController(controller);
                        }
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }
                }

                //Title
                final TextView title = (TextView) view.findViewById(R.id.card_header_title);
                if (title != null) {
                    title.setText(mTitle);
                    // Same theme-based title colour as the forum header, so both cards look alike.
                    if (app.themeManager.isDarkTheme()) {
                        title.setTextColor(app.getResources().getColor(R.color.theme_dark_title));
                    } else {
                        title.setTextColor(app.getResources().getColor(R.color.theme_light_title));
                    }
                }
            }
        }

        @Override
        public int getChildLayoutId() {
            // Same theme-based row layout as the forum card; setupChildView relies on the same
            // three view ids.
            if (app.themeManager.isDarkTheme()) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        /**
         * Recreated on every initChildren call, like the forum card's list.
         */
        public List<CardWithList.ListObject> childItems;

        /**
         * Order is fixed by the checks below. Signed out: Sign in, then Sign up if enabled. Signed
         * in: Messages and Conversations if enabled, then Profile, Settings and Sign out. For
         * example, a signed-in account with messages on and conversations off gets four rows.
         */
        @Override
        public List<CardWithList.ListObject> initChildren() {
            childItems = new ArrayList<CardWithList.ListObject>();

            if (!account.isSignedIn()) {
                AccountRowItem signIn = new AccountRowItem(this);
                signIn.title = getString(R.string.sign_in);
                signIn.action = "SIGNIN";
                signIn.iconRes = R.drawable.account_outline;
                childItems.add(signIn);
            }

            // Sign-up needs both a signed-out state and the feature flag; a signed-in user never
            // sees it.
            if ((!account.isSignedIn()) && (account.isSignUpEnabled())) {
                AccountRowItem signUp = new AccountRowItem(this);
                signUp.title = getString(R.string.sign_up);
                signUp.action = "SIGNUP";
                signUp.iconRes = R.drawable.account_outline;
                childItems.add(signUp);
            }

            if ((account.isSignedIn()) && (account.isMessagesEnabled())) {
                AccountRowItem messages = new AccountRowItem(this);
                messages.title = getString(R.string.messages);
                messages.action = "MESSAGE";
                messages.iconRes = R.drawable.message_text_outline;
                childItems.add(messages);
            }

            if ((account.isSignedIn()) && (account.isConversationsEnabled())) {
                AccountRowItem conversations = new AccountRowItem(this);
                conversations.title = getString(R.string.conversations);
                conversations.action = "CONVERSATION";
                conversations.iconRes = R.drawable.message_text_outline;
                childItems.add(conversations);
            }

            if (account.isSignedIn()) {
                AccountRowItem profile = new AccountRowItem(this);
                profile.title = getString(R.string.profile);
                profile.action = "PROFILE";
                profile.iconRes = R.drawable.account_outline;
                childItems.add(profile);
            }

            if (account.isSignedIn()) {
                AccountRowItem settings = new AccountRowItem(this);
                settings.title = getString(R.string.settings);
                settings.action = "SETTINGS";
                settings.iconRes = R.drawable.cog_outline;
                childItems.add(settings);
            }

            if (account.isSignedIn()) {
                AccountRowItem signout = new AccountRowItem(this);
                signout.title = getString(R.string.sign_out);
                signout.action = "SIGNOUT";
                signout.iconRes = R.drawable.logout_variant;
                childItems.add(signout);
            }

            return childItems;
        }

        /**
         * Binds one account row; the cast holds because initChildren only adds AccountRowItem
         * objects.
         */
        @Override
        public View setupChildView(int position, CardWithList.ListObject object, View contentView, ViewGroup parent) {

            TextView row_label = (TextView) contentView.findViewById(R.id.row_label);
            TextView row_value = (TextView) contentView.findViewById(R.id.row_value);
            ImageView icon = (ImageView) contentView.findViewById(R.id.icon);

            AccountRowItem item = (AccountRowItem) object;
            row_label.setText(item.title);
            row_value.setText(item.subtitle);
            icon.setImageResource(item.iconRes);

            // The icon takes the value text's colour so it matches the theme's row layout.
            icon.setColorFilter(row_value.getCurrentTextColor());

            return contentView;
        }

        /**
         * One account row; action selects the branch in the click listener and must match a string
         * set in initChildren.
         */
        public class AccountRowItem extends CardWithList.DefaultListObject {
            public String title;
            public String subtitle;
            public int iconRes;
            public String action;

            public AccountRowItem(Card parentCard) {
                super(parentCard);
                // Attached in the constructor, so every row built in initChildren reacts to
                // clicks.
                setupClickListener();
            }

            public final void setupClickListener() {
                setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView parent, View view, int position, CardWithList.ListObject object) {
                        AccountRowItem item = (AccountRowItem) object;

                        if (item.action.equals("MESSAGE")) {
                            Intent intent = new Intent(app, ForumMessageActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            app.startActivity(intent);
                        } else if (item.action.equals("CONVERSATION")) {
                            Intent intent = new Intent(app, ForumConversationActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            app.startActivity(intent);
                        } else if (item.action.equals("SETTINGS")) {
                            Intent intent = new Intent(app, ForumSettingsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            app.startActivity(intent);
                        } else if (item.action.equals("PEOPLE")) {
                            Intent intent = new Intent(app, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            app.startActivity(intent);
                        } else if (item.action.equals("PROFILE")) {
                            // Sign-in is checked again at click time, since the account can change
                            // between building the rows and the tap; the profile screen gets the
                            // module id plus the user's name and id.
                            if (account.isSignedIn()) {
                                Intent intent = new Intent(app, ForumProfileActivity.class);
                                intent.putExtra("ARG_MODULE_ID", moduleId);
                                intent.putExtra("ARG_USER_NAME", account.user.userName);
                                intent.putExtra("ARG_USER_ID", account.user.userId);
                                app.startActivity(intent);
                            }
                        } else if (item.action.equals("SIGNIN")) {
                            Intent intent = new Intent(app, ForumSignInActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            // Started through the host activity, so the result comes back to the
                            // activity's onActivityResult, not straight to this fragment's.
                            getActivity().startActivityForResult(intent, 3);
                        } else if (item.action.equals("SIGNUP")) {
                            Intent intent = new Intent(app, ForumSignUpActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivityForResult(intent, 7);
                        } else if (item.action.equals("SIGNOUT")) {
                            // Sign-out asks for confirmation first; choosing no only dismisses the
                            // dialog.
                            new MaterialAlertDialogBuilder(getActivity())
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(getString(R.string.sign_out_prompt))
                                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // Clearing the user means the next LoadAccountTask
                                            // takes the user-loading path again.
                                            account.user = null;

                                            // clear stored credentials
                                            app.settings.setUserName(account, null);
                                            app.settings.setPassword(account, null);

                                            // The server sign-out runs in SignOutTask while
                                            // refreshModule is called right after execute, without
                                            // waiting for the task to finish.
                                            final SignOutTask task = new SignOutTask();
                                            task.execute();

                                            ((MainActivity) getActivity()).refreshModule(true, false, moduleId);
                                        }

                                    })
                                    .setNegativeButton(getString(R.string.no), null)
                                    .show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Ends the forum session and clears the forum cache; it is started only from the sign-out
     * dialog.
     */
    public class SignOutTask extends BackgroundTask<Void, Void, Void> {
        public boolean cleared;

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {
            // Sign-out runs before the cache is cleared, and the cache is cleared whatever signOut
            // returns.
            cleared = app.forumManager.signOut(moduleId);
            app.forumManager.clearCache();
            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

        @Override
        public void onPostExecute(Void res) {
            try {
                // Only checks that the fragment is still attached; nothing is updated after
                // sign-out here, because the screen refresh comes from refreshModule.
                if (!isAdded()) {
                    return;
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getLong gives 0 when the argument is missing, so the fragment must be created with
        // ARG_MODULE_ID for the account lookup to find the right module.
        moduleId = getArguments().getLong("ARG_MODULE_ID");
        account = app.forumManager.getAccountData(moduleId);

        // Both cards stay hidden until the first load finishes, so the user never sees empty or
        // stale cards.
        accountCard = (CardViewNative) getActivity().findViewById(R.id.card_account);
        accountCard.setVisibility(View.GONE);

        forumCard = (CardViewNative) getActivity().findViewById(R.id.card_forum);
        forumCard.setVisibility(View.GONE);

        // The first load starts here, after moduleId and account are set, because the task reads
        // both.
        loadTask = new LoadAccountTask();
        loadTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only this request code triggers a reload; results with any other code are passed to the
        // superclass and nothing else.
        if (requestCode == 111) {
            // refresh account fragment
            loadTask = new LoadAccountTask();
            loadTask.execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu would not run and the search and
        // refresh items would not be set up.
        setHasOptionsMenu(true);

        // The application context is fetched once here; every task, card and listener reads it
        // through the app field.
        app = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_browse_option_menu, menu);

        try {
            // Both items come from the inflated menu; a missing id would throw below and be caught
            // by the handler.
            MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);

            searchMenuItem = menu.findItem(R.id.menu_search);
            // Search shows when guests may search or the user is signed in, and only under
            // MainActivity. The menu is rebuilt after each load, so a sign-in can make it appear.
            if (((account.isGuestSearchAllowed()) || (account.isSignedIn())) && (getActivity() instanceof MainActivity)) {
                searchMenuItem.setVisible(true);
                searchView = (SearchView) searchMenuItem.getActionView();
                initSearchView();

                // The icon tint follows an exact match between the parsed action-bar colour and
                // Color.WHITE; any other colour, even a near-white one, gets grey600.
                if (ColorUtils.parseColor(app.themeManager.getCurrentTheme().ActionBarBgColor) == Color.WHITE) {
                    refreshMenuItem.setIcon(R.drawable.refresh);
                    MenuIconTinter.tint(app, refreshMenuItem, R.color.white);

                    searchMenuItem.setIcon(R.drawable.magnify);
                    MenuIconTinter.tint(app, searchMenuItem, R.color.white);
                } else {
                    refreshMenuItem.setIcon(R.drawable.refresh);
                    MenuIconTinter.tint(app, refreshMenuItem, R.color.grey600);

                    searchMenuItem.setIcon(R.drawable.magnify);
                    MenuIconTinter.tint(app, searchMenuItem, R.color.grey600);
                }
            } else {
                searchMenuItem.setVisible(false);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The screen layout follows the theme; both layouts must contain the progress bar that
        // showProgress and fadeOutProgress look up.
        if (app.themeManager.isDarkTheme()) {
            return inflater.inflate(R.layout.forum_account_dark, null);
        } else {
            return inflater.inflate(R.layout.forum_account_light, null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            // A new load starts only when none exists or the last one has finished, so repeated
            // taps do not run loads side by side.
            if ((loadTask == null) || (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED)) {
                loadTask = new LoadAccountTask();
                loadTask.execute();
            }
        }
        // The superclass result is returned whatever the item, so other handlers still get the
        // event.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes sure this fragment's menu items take part in the options menu when it comes back
        // to the foreground.
        setMenuVisibility(true);
    }

    /**
     * Called from LoadAccountTask.onPreExecute; if the view is not created yet, getView is null
     * and the exception is logged rather than thrown.
     */
    public final void showProgress() {
        try {
            ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
            progress.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Checks getView first because the fade can be asked for after the view is gone.
     */
    public final void fadeOutProgress() {
        try {
            if (getView() != null) {
                ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                // The fade only animates the bar, so without this listener the bar would show
                // again at full opacity when the animation ends.
                fadeOutAnimation.setAnimationListener(new HideProgressListener(progress));
                progress.startAnimation(fadeOutAnimation);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Finishes the fade started in fadeOutProgress by hiding the bar it was given.
     */
    public class HideProgressListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // GONE also frees the bar's layout space, so the cards below move up.
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Called from onCreateOptionsMenu each time the search item is shown; the SearchView comes
     * from the menu's action view.
     */
    public final void initSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));

            // getSearchableInfo gives null when the host activity declares no searchable config,
            // and the SearchView is then set without one.
            SearchManager searchManager = (SearchManager) app.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }

            // This fragment handles the submit and close events, and onQueryTextSubmit opens the
            // search screen.
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
}
