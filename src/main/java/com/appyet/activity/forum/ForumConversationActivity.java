package com.appyet.activity.forum;

import androidx.appcompat.app.AppCompatActivity;

/** A forum module's screen (ARG_MODULE_ID): the signed-in user's conversations. */
public class ForumConversationActivity extends AppCompatActivity {
}
