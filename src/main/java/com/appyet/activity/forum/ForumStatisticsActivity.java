package com.appyet.activity.forum;

import androidx.appcompat.app.AppCompatActivity;

/** A forum module's screen (ARG_MODULE_ID): the forum's statistics. */
public class ForumStatisticsActivity extends AppCompatActivity {
}
