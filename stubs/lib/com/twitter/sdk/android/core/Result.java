/* Stand-in for Twitter Kit (not served by any registry): what a successful request brought. */
package com.twitter.sdk.android.core;

public class Result<T> {
    public final T data;

    /**
     * Unlike Twitter Kit's Result, holds no HTTP response.
     */
    public Result(T data) {
        this.data = data;
    }
}
