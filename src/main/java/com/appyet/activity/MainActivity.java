package com.appyet.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.computer.science.information.technology.programming.languages.technical.books.R;

import app.core.util.ColorUtils;
import app.feed.ui.HomeFragment;
import app.twitter.TwitterFragment;

/** The start: the home module list in main_content_frame, under the theme's toolbar. */
public class MainActivity extends AppCompatActivity {
    private static final String HOME_FRAGMENT_TAG = "HomeFragment";

    private ApplicationContext mAppContext;
    private View mBottomBar;
    private boolean mBottomBarShown = true;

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
        Module module = mAppContext.database.getModule(moduleId);
        if (module != null) {
            getSupportActionBar().setTitle(module.getName());
        }
        Fragment fragment;
        switch (type) {
            case "Twitter":
                fragment = new TwitterFragment();
                break;
            default:
                return;
        }
        Bundle args = new Bundle();
        args.putLong("ModuleId", moduleId);
        fragment.setArguments(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (animate) transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(R.id.main_content_frame, fragment);
        if (addToBackStack) transaction.addToBackStack(null);
        transaction.commit();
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
