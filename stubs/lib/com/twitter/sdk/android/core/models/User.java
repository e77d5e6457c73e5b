/* Stand-in for Twitter Kit (not served by any registry): a tweet's author. */
package com.twitter.sdk.android.core.models;

public class User {
    public String name;
    public String screenName;
}
