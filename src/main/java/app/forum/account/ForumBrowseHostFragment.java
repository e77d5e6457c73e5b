/*
 * Hosts a child browse fragment for one forum module. The module id read from the arguments in
 * onCreateView is passed to a new ForumBrowseFragment, which is added to the root frame from a
 * handler post after the activity is created. A tag lookup stops a second child from being added,
 * and onResume shows the menu and installs an ActivityCallback built from the MainActivity and
 * this fragment.
 */
package app.forum.account;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.computer.science.information.technology.programming.languages.technical.books.R;

import app.core.callback.ActivityCallback;
import app.core.util.ErrorLogger;

public class ForumBrowseHostFragment extends Fragment {
	private ApplicationContext applicationContext;
	private long moduleId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Read here because onCreateView runs before onActivityCreated, so moduleId is already set
		// when the posted runnable copies it into the child's arguments.
		moduleId = getArguments().getLong("ModuleId");
		return inflater.inflate(R.layout.forum_browse_root, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		applicationContext = (ApplicationContext) getActivity().getApplicationContext();		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try {
			// Add the browse fragment once, after the current message has been handled
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The post runs later, so the fragment may have been removed by then; in that
					// case nothing is added.
					if (!isAdded()) {
						return;
					}

					// A child restored after recreation, or added by an earlier post, already has
					// this tag and is kept instead of replaced.
					if (getChildFragmentManager().findFragmentByTag("ForumBrowseFragment") == null) {
						final Fragment detailFragment = new ForumBrowseFragment();
						Bundle args = new Bundle();
						args.putLong("ModuleId", moduleId);
						detailFragment.setArguments(args);
						detailFragment.setRetainInstance(true);

						FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
						transaction.replace(R.id.forum_browse_root_frame, detailFragment, "ForumBrowseFragment");
						// Fragment open transition
						transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						transaction.commit();
					}
				}
			}, 0);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			setMenuVisibility(true);

			// Set Activity Callback
			MainActivity mainActivity = (MainActivity) getActivity();
			mainActivity.setActivityCallback(new ActivityCallback(mainActivity, this));
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
}
