/*
 * Shows the signed-in user's conversation list in a forum screen and routes from it. The list
 * fragment reports a tapped conversation through onConversationSelected, which opens
 * ForumMessageActivity for that module and conversation. Results sent to this activity are handed
 * on to the fragment in the content frame.
 */
package com.appyet.activity.forum;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.computer.science.information.technology.programming.languages.technical.books.R;

import app.forum.account.ForumConversationBoxFragment;

/**
 * A forum module's screen (ARG_MODULE_ID): the signed-in user's conversations (ForumConversationBoxFragment,
 * under the action bar); a tapped one opens its messages.
 */
public class ForumConversationActivity extends ForumScreenActivity implements ForumConversationBoxFragment.OnConversationSelectedListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // the list scrolls under the bar: its first row is a spacer of the bar's height
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        // The overlay feature is requested before super.onCreate, because a window feature can
        // only be requested before the content is set up.
        super.onCreate(savedInstanceState);
        setTitle(R.string.conversations);
        if (savedInstanceState == null) {
            show(new ForumConversationBoxFragment());
        }
    }

    /** The new conversation screen (request 8) answers here: its result goes on to the list. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The list fragment is found by the container that show put it in.
        getSupportFragmentManager().findFragmentById(android.R.id.content).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        Intent intent = new Intent(this, ForumMessageActivity.class);
        // The cast unboxes moduleId to a primitive long, so ForumMessageActivity reads it back
        // with getLongExtra; a null moduleId throws here.
        intent.putExtra("ARG_MODULE_ID", (long) moduleId);
        intent.putExtra("ARG_CONVERSATION_ID", conversationId);
        startActivity(intent);
    }
}
