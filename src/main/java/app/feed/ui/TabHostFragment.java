/*
 * Puts a ViewPager of three forum tabs into the fragment. While the fragment is resumed, it binds
 * the activity's tab strip to the pager and shows the strip's frame; onPause unbinds the strip and
 * hides the frame. The pager's adapter builds each tab's fragment with the module id under the key
 * that fragment reads.
 */
package app.feed.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.computer.science.information.technology.programming.languages.technical.books.R;
import com.google.android.material.tabs.TabLayout;

import app.forum.account.AccountFragment;
import app.forum.account.ForumBrowseHostFragment;
import app.forum.account.ForumTopicRootFragment;
import app.forum.topic.TopicList;

/**
 * Hosts a module's tabs in MainActivity's tab strip; the fragments inside check for it as their parent.
 * A forum module (argument "ModuleId") has Browse, Topics and Account; argument "Tab" picks the first one shown.
 */
public class TabHostFragment extends Fragment {
    private ViewPager mPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_host, container, false);
        mPager = (ViewPager) view.findViewById(R.id.tab_host_pager);
        // Missing arguments throw here; a missing ModuleId reads as 0.
        mPager.setAdapter(new ForumTabAdapter(getChildFragmentManager(), getArguments().getLong("ModuleId")));
        // A missing Tab reads as 0. Passing false jumps straight to the tab without animating.
        mPager.setCurrentItem(getArguments().getInt("Tab"), false);
        return view;
    }

    public int getCurrentTab() {
        // Usable only after onCreateView has set mPager.
        return mPager.getCurrentItem();
    }

    /** The tab strip shows this host's tabs while it is the screen in front. */
    @Override
    public void onResume() {
        super.onResume();
        ((TabLayout) requireActivity().findViewById(R.id.home_tab_pager_tab)).setupWithViewPager(mPager);
        requireActivity().findViewById(R.id.home_tab_frame).setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((TabLayout) requireActivity().findViewById(R.id.home_tab_pager_tab)).setupWithViewPager(null);
        requireActivity().findViewById(R.id.home_tab_frame).setVisibility(View.GONE);
    }

    /** Only the tab in front is resumed, so each tab's resume marks it as MainActivity's current screen. */
    private class ForumTabAdapter extends FragmentPagerAdapter {
        private final long mModuleId;

        ForumTabAdapter(FragmentManager fm, long moduleId) {
            // With this behavior the tabs that are not in front stay at STARTED.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            mModuleId = moduleId;
        }

        @Override
        public int getCount() {
            // Fixed at three; getItem and getPageTitle treat any position above 1 as the Account
            // tab.
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            Fragment fragment;
            // The browse host reads ModuleId while the other two read ARG_MODULE_ID; each key must
            // match what its fragment reads.
            if (position == 0) {
                fragment = new ForumBrowseHostFragment();
                args.putLong("ModuleId", mModuleId);
            } else if (position == 1) {
                fragment = new ForumTopicRootFragment();
                args.putLong("ARG_MODULE_ID", mModuleId);
                // The Topics tab always opens on the Latest list.
                args.putSerializable("ARG_DISPLAY_MODE", TopicList.DisplayMode.Latest);
            } else {
                fragment = new AccountFragment();
                args.putLong("ARG_MODULE_ID", mModuleId);
            }
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == 0 ? R.string.browse : position == 1 ? R.string.topics : R.string.account);
        }
    }
}
