/* Stand-in for Twitter Kit (not served by any registry): the tweets one timeline request brought, newest first. */
package com.twitter.sdk.android.tweetui;

import java.util.List;

public class TimelineResult<T> {
    public final List<T> items;

    /**
     * No cursor, unlike Twitter Kit's TimelineResult.
     */
    public TimelineResult(List<T> items) {
        this.items = items;
    }
}
