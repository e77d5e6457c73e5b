/* Stand-in for Twitter Kit (not served by any registry): the answer to one of the kit's requests. */
package com.twitter.sdk.android.core;

public abstract class Callback<T> {
    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
