/* Stand-in for Twitter Kit (not served by any registry): the tweets a search query finds. */
package com.twitter.sdk.android.tweetui;

public class SearchTimeline extends Timeline {
    SearchTimeline(String path) {
        super(path);
    }

    public static class Builder {
        private String query;

        public Builder query(String query) {
            this.query = query;
            return this;
        }

        public SearchTimeline build() {
            return new SearchTimeline("1.1/search/tweets.json?q=" + encode(query));
        }
    }
}
