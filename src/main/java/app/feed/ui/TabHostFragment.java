package app.feed.ui;

import androidx.fragment.app.Fragment;

/** Hosts a module's tabs in MainActivity's tab strip; the fragments inside check for it as their parent. */
public class TabHostFragment extends Fragment {
}
