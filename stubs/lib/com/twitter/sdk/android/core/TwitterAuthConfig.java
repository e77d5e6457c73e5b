/* Stand-in for Twitter Kit (not served by any registry): the app's consumer key pair, sent with every API request. */
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
    final String consumerKey;
    final String consumerSecret;

    /**
     * There is no null check here. Twitter Kit throws IllegalArgumentException for a null key or
     * secret.
     */
    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }
}
