/*
 * Puts ProfileTabsFragment in the themed forum screen with the intent's extras as its arguments;
 * after recreation, the restored fragment is kept.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import app.forum.account.ProfileTabsFragment;

/** A forum module's screen (ARG_MODULE_ID): a member's profile (ARG_USER_NAME, ARG_USER_ID). */
public class ForumProfileActivity extends ForumScreenActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            show(new ProfileTabsFragment());
        }
    }
}
