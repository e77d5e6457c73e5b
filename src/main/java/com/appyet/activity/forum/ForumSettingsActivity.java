package com.appyet.activity.forum;

import androidx.appcompat.app.AppCompatActivity;

/** A forum module's screen (ARG_MODULE_ID): the forum module's settings. */
public class ForumSettingsActivity extends AppCompatActivity {
}
