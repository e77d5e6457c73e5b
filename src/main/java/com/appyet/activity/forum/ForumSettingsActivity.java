/*
 * Hosts ForumSettingsFragment in the themed forum screen, with the intent's extras as its
 * arguments, on a fresh start.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import app.forum.account.ForumSettingsFragment;

/** A forum module's screen (ARG_MODULE_ID): the forum module's settings. */
public class ForumSettingsActivity extends ForumScreenActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            // a framework PreferenceFragment, in the framework's fragment manager
            ForumSettingsFragment fragment = new ForumSettingsFragment();
            fragment.setArguments(getIntent().getExtras());
            // It cannot go through show, which uses the support fragment manager; both managers
            // place their fragment in android.R.id.content.
            getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }
}
