/*
 * Hosts the statistics fragment for one forum module inside the shared forum screen.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import app.forum.account.ForumStatisticsFragment;

/** A forum module's screen (ARG_MODULE_ID): the forum's statistics. */
public class ForumStatisticsActivity extends ForumScreenActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity has saved state and keeps its earlier fragment, so only a first
        // start adds one.
        if (savedInstanceState == null) {
            show(new ForumStatisticsFragment());
        }
    }
}
