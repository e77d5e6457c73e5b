/*
 * Shows a member's profile in three swipeable tabs: the profile itself, topics the member started
 * and topics the member replied to. onViewCreated reads the module id and the user name or id from
 * the arguments, styles the tab strip from the current theme and binds it to a pager. The pager's
 * adapter creates each page's fragment with those same arguments. Selecting a tab rebuilds the
 * activity's options menu.
 */
package app.forum.account;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.appyet.context.ApplicationContext;
import com.appyet.view.PagerSlidingTabStrip;
import com.computer.science.information.technology.programming.languages.technical.books.R;
import com.duolingo.open.rtlviewpager.RtlViewPager;

import app.core.data.forum.AccountData;
import app.forum.topic.TopicList;
import app.feed.ui.PageTransformer;
import app.core.util.ColorUtils;
import app.core.util.DensityUtils;
import app.core.util.ErrorLogger;

public class ProfileTabsFragment extends Fragment {

    public ApplicationContext context;
    public PagerSlidingTabStrip tabStrip;
    public RtlViewPager pager;
    public long moduleId;
    public String userName;
    public String userId;
    public AccountData account;

    public TabPagerAdapter pagerAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_profile_tab, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        setMenuVisibility(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            // Get arguments
            Bundle args = getArguments();
            // An exception while reading arguments is logged and the fields keep their defaults,
            // so the tabs are still built. The user name and id may be null, which makes the
            // profile tab show the signed-in account.
            moduleId = args.getLong("ARG_MODULE_ID");
            userName = args.getString("ARG_USER_NAME");
            userId = args.getString("ARG_USER_ID");
            account = context.forumManager.getAccountData(moduleId);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

        // Get the tabstrip
        tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        // The strip's background matches the action bar color of the current theme, and its text
        // uses that color's contrast color so the labels stay readable.
        tabStrip.setBackgroundColor(Color.parseColor(context.themeManager.getCurrentTheme().ActionBarBgColor));
        tabStrip.setIndicatorColor(0xFF96AA39);
        tabStrip.setIndicatorHeight(8);
        tabStrip.setTextColor(ColorUtils.getContrastColor(Color.parseColor(context.themeManager.getCurrentTheme().ActionBarBgColor)));

        tabStrip.setUnderlineColor(Color.TRANSPARENT);
        tabStrip.setUnderlineHeight(0);
        tabStrip.setDividerColor(Color.TRANSPARENT);
        tabStrip.setDividerPadding(0);
        // The text size is 15 dp converted to pixels for this screen.
        tabStrip.setTextSize(DensityUtils.dpToPx(context, 15));
        tabStrip.setAllCaps(false);

        // Get the pager
        pager = (RtlViewPager) view.findViewById(R.id.pager);
        pager.setPageTransformer(true, new PageTransformer());
        // ViewPager treats a limit below 1 as 1, so one page on each side of the current tab is
        // still kept.
        pager.setOffscreenPageLimit(0);
        pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
        pager.setAdapter(pagerAdapter);
        // The 4 dp gap between pages is converted to pixels at the screen's density; at a density
        // of 2 it is 8 pixels.
        final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
                .getDisplayMetrics());
        pager.setPageMargin(pageMargin);
        // The strip is bound to the pager first; page changes then reach onPageChangeListener
        // through the strip.
        tabStrip.setViewPager(pager);
        tabStrip.setOnPageChangeListener(onPageChangeListener);
    }

    /**
     * Page change listener that refreshes the options menu when another
     * tab is selected
     */
    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {
        }


        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        // The host must be an AppCompatActivity for this cast. The menu is rebuilt so it fits the
        // child fragment on the selected page.
        @Override
        public void onPageSelected(int position) {
            ((AppCompatActivity) getActivity()).supportInvalidateOptionsMenu();
        }
    };

    /**
     * Builds the three tab pages; the pager calls getItem only for a page whose fragment the child
     * fragment manager does not already hold. The titles are read with getString when the adapter
     * is created, so the fragment must be attached at that point.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {
        // The page titles
        public final String[] titles = {getString(R.string.profile), getString(R.string.started_by), getString(R.string.replies)};

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Return count
            return titles.length;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            // Page 1 lists topics started by the user and page 2 topics the user replied to; any
            // other position, in practice 0, is the profile. Each page gets the same module and
            // user arguments, only the topic lists get a display mode, and every page is retained
            // across configuration changes.
            if (position == 1) {
                fragment = new ForumTopicFragment();
                Bundle args = new Bundle();
                args.putLong("ARG_MODULE_ID", moduleId);
                args.putString("ARG_USER_NAME", userName);
                args.putString("ARG_USER_ID", userId);
                args.putSerializable("ARG_DISPLAY_MODE", TopicList.DisplayMode.StartedBy);
                fragment.setArguments(args);
                fragment.setRetainInstance(true);
            } else if (position == 2) {
                fragment = new ForumTopicFragment();
                Bundle args = new Bundle();
                args.putLong("ARG_MODULE_ID", moduleId);
                args.putString("ARG_USER_NAME", userName);
                args.putString("ARG_USER_ID", userId);
                args.putSerializable("ARG_DISPLAY_MODE", TopicList.DisplayMode.RepliedBy);
                fragment.setArguments(args);
                fragment.setRetainInstance(true);
            } else {
                fragment = new ProfileFragment();
                Bundle args = new Bundle();
                args.putLong("ARG_MODULE_ID", moduleId);
                args.putString("ARG_USER_NAME", userName);
                args.putString("ARG_USER_ID", userId);
                fragment.setArguments(args);
                fragment.setRetainInstance(true);
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are indexed by position, in the same order getItem uses.
            return titles[position];
        }
    }


}
