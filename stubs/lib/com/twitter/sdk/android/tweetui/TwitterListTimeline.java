/* Stand-in for Twitter Kit (not served by any registry): the tweets of a list's members. */
package com.twitter.sdk.android.tweetui;

public class TwitterListTimeline extends Timeline {
    TwitterListTimeline(String path) {
        super(path);
    }

    public static class Builder {
        private String slug;
        private String ownerScreenName;

        public Builder slugWithOwnerScreenName(String slug, String ownerScreenName) {
            this.slug = slug;
            this.ownerScreenName = ownerScreenName;
            return this;
        }

        public TwitterListTimeline build() {
            // Builds even without a slug or owner; Twitter Kit's build() throws
            // IllegalStateException.
            return new TwitterListTimeline("1.1/lists/statuses.json?slug=" + encode(slug)
                    + "&owner_screen_name=" + encode(ownerScreenName));
        }
    }
}
