package app.forum.account;

import androidx.fragment.app.Fragment;

/** The forum's boards (argument "ModuleId"); the Browse tab's host adds it. */
public class ForumBrowseFragment extends Fragment {
}
