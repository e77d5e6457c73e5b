package app.forum.account;

import androidx.fragment.app.Fragment;

/** The forum's topics of a display mode (ARG_MODULE_ID, ARG_DISPLAY_MODE); the Topics tab's root adds it. */
public class ForumTopicFragment extends Fragment {
}
