/*
 * Reuses the topic list for search by adding the Search display mode to this screen's own intent
 * before show copies the extras into the fragment's arguments.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import app.forum.account.ForumTopicFragment;
import app.forum.topic.TopicList;

/** The topics of a forum module (ARG_MODULE_ID) whose title or posts hold the query (ARG_SEARCH_QUERY). */
public class ForumSearchActivity extends ForumScreenActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("ARG_SEARCH_QUERY"));
        if (savedInstanceState == null) {
            getIntent().putExtra("ARG_DISPLAY_MODE", TopicList.DisplayMode.Search);
            show(new ForumTopicFragment());
        }
    }
}
