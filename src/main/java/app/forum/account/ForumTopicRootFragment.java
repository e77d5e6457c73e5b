/*
 * Hosts a forum topic list inside its own frame. It reads a module id and display mode from its
 * arguments when the view is created. After the activity is created it adds a child
 * ForumTopicFragment to that frame and hands it the same two values. The child is found by tag
 * first, so a second copy is never added. Each time its menu becomes visible, including on every
 * resume, it registers an ActivityCallback for itself with a hosting MainActivity.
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
import app.forum.topic.TopicList.DisplayMode;

public class ForumTopicRootFragment extends Fragment {

    private long moduleId;
    private DisplayMode displayMode;
    private ApplicationContext appContext;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A zero delay still defers the child transaction to a later pass of the main looper
        // instead of committing inside this lifecycle callback. The fragment may be detached by
        // then, which the isAdded check covers.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!isAdded()) return;
                // The tag lookup lets a recreated view reuse the existing child instead of
                // stacking another over it.
                Fragment f = getChildFragmentManager().findFragmentByTag("ForumTopicFragment");
                if (f == null) {
                    f = new ForumTopicFragment();
                    Bundle args = new Bundle();
                    args.putLong("ARG_MODULE_ID", moduleId);
                    args.putSerializable("ARG_DISPLAY_MODE", displayMode);
                    f.setArguments(args);
                    // Retaining the child keeps its instance across configuration changes, so the
                    // tag lookup above finds it again.
                    f.setRetainInstance(true);

                    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                    ft.replace(R.id.forum_topic_root_frame, f, "ForumTopicFragment");
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    ft.commit();
                }
            }
        }, 0);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle b = getArguments();
        // Runs before onActivityCreated, so both fields are set when the posted task reads them.
        // The arguments bundle must be present; getLong gives 0 for a missing key.
        moduleId = b.getLong("ARG_MODULE_ID");
        displayMode = (DisplayMode) b.getSerializable("ARG_DISPLAY_MODE");

        return inflater.inflate(R.layout.forum_topic_root, container, false);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-registers the activity callback on every resume, not only on the first menu display.
        setMenuVisibility(true);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        if (menuVisible) {
            // Only a MainActivity host receives the callback; other hosts are ignored.
            if (getActivity() instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) getActivity();

                if (mainActivity != null) {
                    mainActivity.setActivityCallback(new ActivityCallback(mainActivity, ForumTopicRootFragment.this));
                }
            }
        }
    }

}
