package com.appyet.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.computer.science.information.technology.programming.languages.technical.books.R;

import app.core.callback.ActivityCallback;
import app.core.util.ColorUtils;
import app.feed.ui.HomeFragment;
import app.feed.ui.TabHostFragment;
import app.twitter.TwitterFragment;

/** The start: the home module list in main_content_frame, under the theme's toolbar. */
public class MainActivity extends AppCompatActivity {
    private static final String HOME_FRAGMENT_TAG = "HomeFragment";

    private ApplicationContext mAppContext;
    private View mBottomBar;
    private boolean mBottomBarShown = true;
    private ActivityCallback mActivityCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAppContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        int barColor = ColorUtils.parseColor(mAppContext.themeManager.getCurrentTheme().ActionBarBgColor);
        toolbar.setBackgroundColor(barColor);
        toolbar.setTitleTextColor(ColorUtils.getContrastColor(barColor));
        setSupportActionBar(toolbar);
        mBottomBar = findViewById(R.id.bottom_bar);
        mAppContext.mediaManager.controllerView = findViewById(R.id.media_controller);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_content_frame, new HomeFragment(), HOME_FRAGMENT_TAG).commit();
        }
    }

    /** Shows the modules' current unread counts on the home list. */
    public void refreshUnreadCounts() {
        HomeFragment home = (HomeFragment) getSupportFragmentManager().findFragmentByTag(HOME_FRAGMENT_TAG);
        if (home != null) {
            home.refresh();
        }
    }

    /** Opens a module of the home list; each module type's screen joins here. */
    public void openModule(String type, long moduleId, String guid, boolean addToBackStack, boolean animate) {
        showModule(type, moduleId, addToBackStack, animate, 0);
    }

    /** Opens the module again in place of itself, on the tab it shows. */
    public void refreshModule(boolean animate, boolean addToBackStack, long moduleId) {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        int tab = shown instanceof TabHostFragment ? ((TabHostFragment) shown).getCurrentTab() : 0;
        showModule(mAppContext.database.getModule(moduleId).getType(), moduleId, addToBackStack, animate, tab);
    }

    private void showModule(String type, long moduleId, boolean addToBackStack, boolean animate, int tab) {
        Module module = mAppContext.database.getModule(moduleId);
        if (module != null) {
            getSupportActionBar().setTitle(module.getName());
        }
        Fragment fragment = null;
        Bundle args = new Bundle();
        if ("Forum".equals(type)) {
            fragment = new TabHostFragment();
            args.putLong("ModuleId", moduleId);
            args.putInt("Tab", tab);
        } else if ("Twitter".equals(type)) {
            fragment = new TwitterFragment();
            args.putLong("ModuleId", moduleId);
        }
        if (fragment != null) {
            fragment.setArguments(args);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_content_frame, fragment);
            if (animate) transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            if (addToBackStack) transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    public void setAdVisibility(int visibility) {
        findViewById(R.id.ad_frame).setVisibility(visibility);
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
        onBackPressed();
        return true;
    }

    /** The screen in front: the tab fragments set themselves here when they resume or show their menu. */
    public void setActivityCallback(ActivityCallback callback) {
        mActivityCallback = callback;
    }

    public ActivityCallback getActivityCallback() {
        return mActivityCallback;
    }

    /** A forum sign-in (3) or sign-up (7) that succeeded opens its module again, signed in. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == 3 || requestCode == 7) && resultCode == RESULT_OK) {
            refreshModule(true, false, data.getLongExtra("ARG_MODULE_ID", 0));
        }
    }

    public boolean isBottomBarShown() {
        return mBottomBarShown;
    }

    /** Slides the bottom bar out below the screen; endAction, when given, runs once it is out. */
    public void hideBottomBar(Runnable endAction) {
        mBottomBarShown = false;
        slideBottomBar(mBottomBar.getHeight(), endAction);
    }

    /** Slides the bottom bar back in; endAction, when given, runs once it is in. */
    public void showBottomBar(Runnable endAction) {
        mBottomBarShown = true;
        slideBottomBar(0, endAction);
    }

    private void slideBottomBar(float translationY, Runnable endAction) {
        mBottomBar.animate().translationY(translationY).withEndAction(endAction == null ? () -> { } : endAction);
    }
}
