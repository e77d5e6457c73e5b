/* Stand-in for Twitter Kit (not served by any registry): a tweet as the Twitter API sends it. */
package com.twitter.sdk.android.core.models;

public class Tweet {
    public long id;
    /** as the API writes it, e.g. "Mon Mar 04 09:15:00 +0000 2024" */
    public String createdAt;
    public String text;
    public User user;
}
