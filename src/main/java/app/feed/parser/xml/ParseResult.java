/*
 * Carries a parser's outcome together with the feed it was parsed into; both are fixed at
 * construction and only read afterwards.
 */
package app.feed.parser.xml;

import com.appyet.data.Feed;

/** What a parser made of a feed: Success (the feed holds its items), Failed, or NoChange since the last parse. */
public class ParseResult {
    public enum Status { Success, Failed, NoChange }

    private final Status status;
    private final Feed feed;

    public ParseResult(Status status, Feed feed) {
        this.status = status;
        this.feed = feed;
    }

    public Status getStatus() {
        return status;
    }

    public Feed getFeed() {
        return feed;
    }
}
