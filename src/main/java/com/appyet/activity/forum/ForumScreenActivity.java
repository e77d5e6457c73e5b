/*
 * Base for the forum screens: onCreate applies ThemeHelper and turns on the up button, and show
 * places a fragment in android.R.id.content. Subclasses call show only when savedInstanceState is
 * null, because otherwise the fragment manager restores the fragment.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.forum.core.ThemeHelper;

/** A forum screen of its own: the app's theme, and an action bar whose up button closes the screen. */
public class ForumScreenActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.apply(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    /** Shows the fragment, with the intent's extras as its arguments, as the screen's content. */
    protected void show(Fragment fragment) {
        fragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up finishes the screen instead of going to a parent, so it returns to whichever screen
        // started this one.
        finish();
        return true;
    }
}
