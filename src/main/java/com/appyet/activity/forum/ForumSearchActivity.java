package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.forum.account.ForumTopicFragment;
import app.forum.topic.TopicList;

/** The topics of a forum module (ARG_MODULE_ID) whose title or posts hold the query (ARG_SEARCH_QUERY). */
public class ForumSearchActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("ARG_SEARCH_QUERY"));
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
            args.putSerializable("ARG_DISPLAY_MODE", TopicList.DisplayMode.Search);
            args.putString("ARG_SEARCH_QUERY", getIntent().getStringExtra("ARG_SEARCH_QUERY"));
            Fragment fragment = new ForumTopicFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }
}
