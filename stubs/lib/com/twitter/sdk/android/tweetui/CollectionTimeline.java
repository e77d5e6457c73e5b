/* Stand-in for Twitter Kit (not served by any registry): the tweets of a curated collection. */
package com.twitter.sdk.android.tweetui;

public class CollectionTimeline extends Timeline {
    CollectionTimeline(String path) {
        super(path);
    }

    public static class Builder {
        private long id;

        public Builder id(long id) {
            this.id = id;
            return this;
        }

        public CollectionTimeline build() {
            return new CollectionTimeline("1.1/collections/entries.json?id=" + id);
        }
    }
}
