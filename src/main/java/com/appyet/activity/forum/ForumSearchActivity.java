package com.appyet.activity.forum;

import androidx.appcompat.app.AppCompatActivity;

/** A forum module's screen (ARG_MODULE_ID): the topics that hold a search query (ARG_SEARCH_QUERY). */
public class ForumSearchActivity extends AppCompatActivity {
}
