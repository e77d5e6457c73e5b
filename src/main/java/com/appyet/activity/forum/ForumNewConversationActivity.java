/*
 * Collects a new conversation's fields and sends them off the main thread. The send button splits
 * the recipient field into names, clears the old message and starts a BackgroundTask that calls
 * forumManager.newConversation with the module id. The task's main-thread half either closes the
 * screen or shows in mMessage why the send failed.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.computer.science.information.technology.programming.languages.technical.books.R;

import app.core.api.ForumApi.TaskResult;
import app.core.helper.BackgroundTask;
import app.core.util.ErrorLogger;

/**
 * Starts a conversation on a forum module's server (ARG_MODULE_ID): recipients (user names, comma
 * separated), title and message. Once the server has it the result is 1; a refusal shows the server's message.
 */
public class ForumNewConversationActivity extends AppCompatActivity {
    private ApplicationContext mAppContext;
    private long mModuleId;
    private TextView mMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAppContext = (ApplicationContext) getApplicationContext();
        mModuleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        setContentView(R.layout.forum_new_conversation);
        setTitle(R.string.new_conversation);
        EditText recipients = (EditText) findViewById(R.id.forum_recipients);
        EditText title = (EditText) findViewById(R.id.forum_title);
        EditText body = (EditText) findViewById(R.id.forum_body);
        mMessage = (TextView) findViewById(R.id.forum_send_message);
        findViewById(R.id.forum_send_button).setOnClickListener(v -> {
            String names = recipients.getText().toString().trim();
            mMessage.setText(null);
            // The split drops spaces around commas: "  a , b ,  " trims to "a , b ," and gives [a,
            // b], because split drops the trailing empty name. An empty field sends no recipients
            // rather than one empty name.
            send(names.isEmpty() ? new String[0] : names.split("\\s*,\\s*"), title.getText().toString(), body.getText().toString());
        });
    }

    private void send(final String[] recipients, final String title, final String body) {
        new BackgroundTask<Void, Void, TaskResult<Void>>() {
            @Override
            public TaskResult<Void> doInBackground(Void... params) {
                try {
                    // Exceptions are logged and become null, which the failure branch shows as the
                    // standard error.
                    return mAppContext.forumManager.newConversation(mModuleId, recipients, title, body);
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
                return null;
            }

            @Override
            public void onPostExecute(TaskResult<Void> result) {
                if (result != null && result.success) {
                    // The screen finishes only on success, so after a failed send the typed fields
                    // stay for another try.
                    setResult(1);
                    finish();
                } else {
                    mMessage.setText(result != null && !TextUtils.isEmpty(result.message) ? result.message
                            : getString(R.string.standard_error_message));
                }
            }
        }.execute();
    }
}
