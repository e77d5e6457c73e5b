package com.appyet.activity.forum;

import androidx.appcompat.app.AppCompatActivity;

/** A forum module's screen (ARG_MODULE_ID): a member's profile (ARG_USER_NAME, ARG_USER_ID). */
public class ForumProfileActivity extends AppCompatActivity {
}
