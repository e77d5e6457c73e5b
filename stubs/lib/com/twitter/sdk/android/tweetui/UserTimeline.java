/* Stand-in for Twitter Kit (not served by any registry): a user's tweets. */
package com.twitter.sdk.android.tweetui;

public class UserTimeline extends Timeline {
    UserTimeline(String path) {
        super(path);
    }

    public static class Builder {
        private String screenName;
        private int maxItemsPerRequest = 30;

        public Builder screenName(String screenName) {
            this.screenName = screenName;
            return this;
        }

        public Builder maxItemsPerRequest(int maxItemsPerRequest) {
            this.maxItemsPerRequest = maxItemsPerRequest;
            return this;
        }

        public UserTimeline build() {
            // Replies are kept in this path; Twitter Kit's builder excludes them by default.
            return new UserTimeline("1.1/statuses/user_timeline.json?screen_name=" + encode(screenName)
                    + "&count=" + maxItemsPerRequest);
        }
    }
}
