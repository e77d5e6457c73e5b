/*
 * Drives both sign-in and, through isSignUp, sign-up with one screen. onCreate shows or hides the
 * e-mail field and sets the labels by that flag, and the button starts SignInTask with the typed
 * values. The task clears the old message and calls forumManager on a background thread. On
 * success, it stores the user name and password under the module's account data and returns to the
 * caller.
 */
package com.appyet.activity.forum;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.computer.science.information.technology.programming.languages.technical.books.R;

import app.core.api.ForumApi;
import app.core.api.ForumApi.TaskResult;
import app.core.data.forum.AccountData;
import app.core.helper.BackgroundTask;
import app.core.util.ErrorLogger;

/**
 * Signs in to a forum module (ARG_MODULE_ID) with a user name and password: on success the
 * credentials are stored in the settings and the result is RESULT_OK (with ARG_MODULE_ID); a refusal
 * shows the server's message.
 */
public class ForumSignInActivity extends AppCompatActivity {
    protected ApplicationContext mAppContext;
    protected long mModuleId;
    private EditText mUserName;
    private EditText mPassword;
    private EditText mEmail;
    private TextView mMessage;

    /** ForumSignUpActivity registers the user (with an e-mail) before signing in. */
    protected boolean isSignUp() {
        // Every part of the screen reads this hook, so a subclass only overrides it.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAppContext = (ApplicationContext) getApplicationContext();
        mModuleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        setContentView(R.layout.forum_sign_in);
        setTitle(isSignUp() ? R.string.sign_up : R.string.sign_in);
        mUserName = (EditText) findViewById(R.id.forum_user_name);
        mPassword = (EditText) findViewById(R.id.forum_password);
        mEmail = (EditText) findViewById(R.id.forum_email);
        // The field is hidden for sign-in; the task still receives its text, but only signUp uses
        // it.
        mEmail.setVisibility(isSignUp() ? View.VISIBLE : View.GONE);
        mMessage = (TextView) findViewById(R.id.forum_sign_in_message);
        Button button = (Button) findViewById(R.id.forum_sign_in_button);
        button.setText(isSignUp() ? R.string.sign_up : R.string.sign_in);
        // The values are read at tap time and copied into the task, so later edits do not change a
        // running request; each tap starts a new task.
        button.setOnClickListener(v -> new SignInTask(mUserName.getText().toString(),
                mPassword.getText().toString(), mEmail.getText().toString()).execute());
    }

    private class SignInTask extends BackgroundTask<Void, Void, TaskResult<Void>> {
        private final String userName;
        private final String password;
        private final String email;

        SignInTask(String userName, String password, String email) {
            this.userName = userName;
            this.password = password;
            this.email = email;
        }

        @Override
        public void onPreExecute() {
            // The previous error is cleared before the request runs.
            mMessage.setText(null);
        }

        @Override
        public TaskResult<Void> doInBackground(Void... params) {
            try {
                ForumApi forum = mAppContext.forumManager;
                // signUp and signIn take no module id. getAccountData is the call here that names
                // mModuleId before them, and its result is not kept.
                forum.getAccountData(mModuleId);
                if (isSignUp()) {
                    TaskResult<Void> registered = forum.signUp(userName, password, email);
                    // A refused registration is returned as it is, so its server message is shown
                    // and no sign-in is tried.
                    if (!registered.success) {
                        return registered;
                    }
                }
                return forum.signIn(userName, password);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(TaskResult<Void> result) {
            if (result != null && result.success) {
                // Credentials are stored only after the server accepts them, under the module's
                // account data.
                AccountData account = mAppContext.forumManager.getAccountData(mModuleId);
                mAppContext.settings.setUserName(account, userName);
                mAppContext.settings.setPassword(account, password);
                // MainActivity's onActivityResult reads ARG_MODULE_ID from this intent for
                // requests 3 and 7 to reopen the module.
                setResult(RESULT_OK, new Intent().putExtra("ARG_MODULE_ID", mModuleId));
                finish();
            } else if (result != null && !TextUtils.isEmpty(result.message)) {
                mMessage.setText(result.message);
            } else {
                mMessage.setText(R.string.standard_error_message);
            }
        }
    }
}
