/*
 * Registration screen that reuses the whole sign-in flow and only answers true where that flow
 * asks whether to sign up.
 */
package com.appyet.activity.forum;

/** Registers a user name, password and e-mail on a forum module's server, then signs in as ForumSignInActivity does. */
public class ForumSignUpActivity extends ForumSignInActivity {
    @Override
    protected boolean isSignUp() {
        return true;
    }
}
