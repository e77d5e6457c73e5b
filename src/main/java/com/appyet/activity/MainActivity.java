/*
 * Hosts the app's main screen. onCreate styles the toolbar, finds the bottom bar, bottom sheet,
 * banner and media controller, and on a fresh start puts HomeFragment in main_content_frame.
 * Modules open through openModule or refreshModule into showModule, which picks a fragment by
 * module type and hands it to showContent to replace the frame's content. While the activity lives
 * it is the sync listener, and fragments report their current screen and callback to it so that a
 * finished sync reloads the right list.
 */
package com.appyet.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.computer.science.information.technology.programming.languages.technical.books.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.List;

import app.core.ads.AdHelper;
import app.core.callback.ActivityCallback;
import app.core.model.Constants.DisplayType;
import app.core.util.ColorUtils;
import app.feed.ui.FeedItemListFragment;
import app.feed.ui.HomeFragment;
import app.feed.ui.TabHostFragment;
import app.twitter.TwitterFragment;

/** The start: the home module list in main_content_frame, under the theme's toolbar; modules open in its place. */
public class MainActivity extends AppCompatActivity implements FeedItemListFragment.ItemListListener {
    /**
     * The tag lets refreshUnreadCounts find the home list again. Every module screen shares the
     * content tag because each one replaces the last.
     */
    private static final String HOME_FRAGMENT_TAG = "HomeFragment";
    private static final String CONTENT_FRAGMENT_TAG = "ContentFrameFragment";

    private ApplicationContext mAppContext;
    private View mBottomBar;
    /**
     * Holds the bar's intended state and is set before the slide starts, so it does not wait for
     * the animation to finish.
     */
    private boolean mBottomBarShown = true;
    private BottomSheetBehavior<View> mBottomSheet;
    private ViewGroup mBanner;
    private Fragment mCurrentFragment;
    private ActivityCallback mActivityCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAppContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        int barColor = mAppContext.themeManager.getPrimaryColor();
        toolbar.setBackgroundColor(barColor);
        // The title takes a colour that contrasts with the bar, so it stays readable on a light or
        // a dark primary colour.
        toolbar.setTitleTextColor(ColorUtils.getContrastColor(barColor));
        // From here on, getSupportActionBar returns this toolbar, which showModule and the toolbar
        // helpers below rely on.
        setSupportActionBar(toolbar);
        mBottomBar = findViewById(R.id.bottom_bar);
        mBottomSheet = BottomSheetBehavior.from(findViewById(R.id.bottom_sheet_frame));
        mBanner = (ViewGroup) findViewById(R.id.main_banner);
        // The shared managers keep references to this activity's view and method. onDestroy clears
        // the sync listener so that a sync ending after the activity is gone does not call into
        // it.
        mAppContext.mediaManager.controllerView = findViewById(R.id.media_controller);
        mAppContext.syncManager.listener = this::onSyncFinished;
        // Only on a fresh start. After recreation the fragment manager restores the earlier
        // fragments, and replacing them would lose the shown screen.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_content_frame, new HomeFragment(), HOME_FRAGMENT_TAG).commit();
            // a feed link opened with the app: its preview
            Intent intent = getIntent();
            // A VIEW intent with a URI opens the link in a preview list over home, without
            // animation. It goes on the back stack, so back returns to home.
            if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
                Bundle args = new Bundle();
                args.putString("DisplayType", "Preview");
                args.putString("PreviewLink", intent.getDataString());
                args.putString("PreviewTitle", intent.getStringExtra("PreviewTitle"));
                args.putStringArrayList("PreviewImages", intent.getStringArrayListExtra("PreviewImages"));
                showContent(new FeedItemListFragment(), args, true, false);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAppContext.syncManager.listener = null;
    }

    /** A sync ended: the list on screen and the badges show its items. */
    private void onSyncFinished() {
        refreshUnreadCounts();
        // Only a feed list reloads; other screens in the frame are left as they are.
        if (mCurrentFragment instanceof FeedItemListFragment) ((FeedItemListFragment) mCurrentFragment).reloadItems();
    }

    /** Shows the modules' current unread counts on the home list. */
    public void refreshUnreadCounts() {
        // The home list is found by its tag. It is gone when a module replaced it without a back
        // stack entry, and then nothing refreshes.
        HomeFragment home = (HomeFragment) getSupportFragmentManager().findFragmentByTag(HOME_FRAGMENT_TAG);
        if (home != null) {
            home.refresh();
        }
    }

    /** Opens a module of the home list; each module type's screen joins here. */
    public void openModule(String type, long moduleId, String guid, boolean addToBackStack, boolean animate) {
        // Modules open here on tab 0; refreshModule is the path that keeps a tab.
        showModule(type, moduleId, addToBackStack, animate, 0);
    }

    /** Opens the module again in place of itself, on the tab it shows. */
    public void refreshModule(boolean animate, boolean addToBackStack, long moduleId) {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        // Only a TabHostFragment has a tab to keep, and any other screen reopens at 0. For
        // example, a forum showing tab 2 reopens with Tab 2 in its arguments.
        int tab = shown instanceof TabHostFragment ? ((TabHostFragment) shown).getCurrentTab() : 0;
        showModule(mAppContext.database.getModule(moduleId).getType(), moduleId, addToBackStack, animate, tab);
    }

    private void showModule(String type, long moduleId, boolean addToBackStack, boolean animate, int tab) {
        Module module = mAppContext.database.getModule(moduleId);
        // A module missing from the database keeps the previous title, and the fragment is still
        // chosen by type.
        if (module != null) {
            getSupportActionBar().setTitle(module.getName());
        }
        Fragment fragment;
        Bundle args = new Bundle();
        // The type string picks the screen: a forum gets a tab host that starts on tab, Twitter
        // gets its own fragment, and feed-like types get a FeedItemListFragment told their
        // DisplayType and ModuleId. An unknown type returns here, which leaves the current screen
        // and the title already set in place.
        switch (type) {
            case "Forum":
                fragment = new TabHostFragment();
                args.putLong("ModuleId", moduleId);
                args.putInt("Tab", tab);
                break;
            case "Twitter":
                fragment = new TwitterFragment();
                args.putLong("ModuleId", moduleId);
                break;
            case "All":
                // no DisplayType: every module's items
                fragment = new FeedItemListFragment();
                break;
            case "Feed":
            case "Media":
            case "FeedGroup":
            case "FeedQuery":
            case "Download":
                fragment = new FeedItemListFragment();
                args.putString("DisplayType", type);
                args.putLong("ModuleId", moduleId);
                break;
            default:
                return;
        }
        showContent(fragment, args, addToBackStack, animate);
    }

    /**
     * The arguments go on before the transaction, so the fragment sees them from its first
     * lifecycle call. With addToBackStack, back undoes this replace and brings back the earlier
     * content; without it, that content is dropped.
     */
    private void showContent(Fragment fragment, Bundle args, boolean addToBackStack, boolean animate) {
        fragment.setArguments(args);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (animate) ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.main_content_frame, fragment, CONTENT_FRAGMENT_TAG);
        if (addToBackStack) ft.addToBackStack(null);
        ft.commit();
    }

    public void setAdVisibility(int visibility) {
        findViewById(R.id.main_banner).setVisibility(visibility);
    }

    public void setFloatingButtonVisibility(int visibility) {
        findViewById(R.id.floating_button).setVisibility(visibility);
    }

    /** The toolbar's up button, which goes back. */
    public void showBackButton() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up acts as back: it pops the content back stack, or leaves the activity when the stack
        // is empty.
        onBackPressed();
        return true;
    }

    /** The screen in front: the tab fragments set themselves here when they resume or show their menu. */
    public void setActivityCallback(ActivityCallback callback) {
        // Only one callback is held, so a later call replaces the earlier one.
        mActivityCallback = callback;
    }

    public ActivityCallback getActivityCallback() {
        return mActivityCallback;
    }

    /** A forum sign-in (3) or sign-up (7) that succeeded opens its module again, signed in. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes and cancelled results are ignored. The module id comes from the
        // returned intent, which ForumSignInActivity fills with ARG_MODULE_ID; when the extra is
        // absent, 0 is used.
        if ((requestCode == 3 || requestCode == 7) && resultCode == RESULT_OK) {
            // Reopens with animation and without a back stack entry, so back does not return to
            // the signed-out screen.
            refreshModule(true, false, data.getLongExtra("ARG_MODULE_ID", 0));
        }
    }

    /** Opens the tapped item's link in a viewer; the header and ad slots open nothing. */
    @Override
    public void onItemSelected(List<FeedItem> items, Module module, DisplayType displayType, String searchTerm,
                               int pageNumber, boolean noMoreItems, int position, Long moduleId) {
        // Only position picks the item, and an index at or past the end gives none; with 10 items,
        // position 10 opens nothing.
        FeedItem item = position < items.size() ? items.get(position) : null;
        if (item != null && item.getLink() != null) {
            // The link goes to the system as a VIEW intent, so the app that opens it is chosen by
            // the URI.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink())));
        }
    }

    /** The screen in main_content_frame, which a finished sync reloads. */
    public void setCurrentFragment(Fragment fragment) {
        mCurrentFragment = fragment;
    }

    public void setToolbarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    /** Takes off what another screen put on the toolbar: a subtitle, a hidden title. */
    public void resetToolbar() {
        getSupportActionBar().setSubtitle(null);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    public void setTabStripVisibility(int visibility) {
        findViewById(R.id.home_tab_frame).setVisibility(visibility);
    }

    /** The overlay is the bottom sheet, expanded over the screen. */
    public boolean isOverlayShown() {
        // Only the fully expanded state counts; a sheet that is mid-drag or half expanded is
        // reported as not shown.
        return mBottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED;
    }

    /** Collapses the bottom sheet (it slides whether or not animate asks); endAction, when given, runs then. */
    public void hideOverlay(Runnable endAction, boolean animate) {
        // endAction runs right after the state is set, before the slide has finished.
        mBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        if (endAction != null) endAction.run();
    }

    /** An action taken in the bottom sheet closes it. */
    public void handleSheetAction() {
        hideOverlay(null, true);
    }

    /** Fills the banner under the screen, unless ads were bought away. */
    public void updateBanner() {
        // The large banner goes into main_banner; when noAds is set, the slot is left as it is.
        if (!mAppContext.noAds) mAppContext.bannerAdLoader.load(mBanner, AdHelper.BannerSize.LARGE_BANNER);
    }

    public boolean isBottomBarShown() {
        return mBottomBarShown;
    }

    /** Slides the bottom bar out below the screen; endAction, when given, runs once it is out. */
    public void hideBottomBar(Runnable endAction) {
        mBottomBarShown = false;
        // The bar moves down by its own height, just out of view. If it has not been laid out yet,
        // its height is 0 and it does not move.
        slideBottomBar(mBottomBar.getHeight(), endAction);
    }

    /** Slides the bottom bar back in; endAction, when given, runs once it is in. */
    public void showBottomBar(Runnable endAction) {
        mBottomBarShown = true;
        slideBottomBar(0, endAction);
    }

    private void slideBottomBar(float translationY, Runnable endAction) {
        // A missing endAction becomes an empty runnable. A new slide on the same property replaces
        // the running one, so quick hide and show calls end at the last requested position.
        mBottomBar.animate().translationY(translationY).withEndAction(endAction == null ? () -> { } : endAction);
    }
}
