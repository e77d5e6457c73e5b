package app.feed.ui;

import androidx.fragment.app.Fragment;

/** Hosts a list inside another screen; a list nested in it leaves the app bar's search field hidden. */
public class EmbeddedHostFragment extends Fragment {
}
