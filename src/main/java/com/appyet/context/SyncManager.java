/*
 * Each sync call raises a counter on the caller's thread. A background task then walks the
 * database's feeds, all of them or one module's, and syncs each one. A feed sync tries the parsers
 * in turn; on success it links the items to their feed, fills in missing guids and inserts the new
 * items, then saves the feed's image and hash. When the task ends the counter drops and the
 * listener may run.
 */
package com.appyet.context;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import java.util.List;

import app.core.helper.BackgroundTask;
import app.feed.parser.xml.AtomParser;
import app.feed.parser.xml.FeedParser;
import app.feed.parser.xml.ParseResult;
import app.feed.parser.xml.RdfParser;
import app.feed.parser.xml.RssParser;

/**
 * Syncs feeds: reads each feed's link, parses it (RSS, then Atom, then RDF) and stores the items
 * the database doesn't hold yet. Syncs run on the background tasks' thread, one after another.
 */
public class SyncManager {
    /** Told on the main thread when a sync that asked to tell ends (MainActivity: its list and the badges). */
    public Runnable listener;

    private final ApplicationContext context;
    private int running;

    SyncManager(ApplicationContext context) {
        this.context = context;
    }

    /** Syncs queued or running (main thread). */
    public int getSyncCount() {
        return running;
    }

    public void syncAll(boolean tell) {
        sync(null, tell);
    }

    public void syncModule(long moduleId, boolean tell) {
        sync(moduleId, tell);
    }

    private void sync(final Long moduleId, final boolean tell) {
        // Raised before the task is queued, so getSyncCount already counts a sync that is waiting
        // its turn; onPostExecute lowers it.
        running++;
        new BackgroundTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                for (Feed feed : context.database.getFeeds()) {
                    // A null moduleId means every feed.
                    if (moduleId == null || feed.getModuleId() == moduleId) syncFeed(feed);
                }
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                running--;
                if (tell && listener != null) listener.run();
            }
        }.execute();
    }

    /** One feed; a Success stores its new items, its image and its document's hash. */
    public ParseResult.Status syncFeed(Feed feed) {
        for (FeedParser parser : new FeedParser[]{new RssParser(context), new AtomParser(context), new RdfParser(context)}) {
            ParseResult result = parser.parse(feed);
            // Failed passes the feed to the next parser. Any other status ends the loop, and only
            // Success stores anything.
            if (result.getStatus() == ParseResult.Status.Failed) continue;
            if (result.getStatus() == ParseResult.Status.Success) {
                // Items must point at their feed before processItems, because hasFeedItem and
                // insertFeedItem read the feed's id from the item.
                for (FeedItem item : feed.getFeedItems()) attachFeed(feed, item);
                processItems(feed.getFeedItems(), true);
                context.database.updateFeed(feed);
            }
            return result.getStatus();
        }
        return ParseResult.Status.Failed;
    }

    public void attachFeed(Feed feed, FeedItem item) {
        item.setFeed(feed);
    }

    /** Items without a guid take their link (or title) as one; with store, those the database doesn't hold are added. */
    public void processItems(List<FeedItem> items, boolean store) {
        for (FeedItem item : items) {
            // Example: an item with no guid and link "/a" gets the guid "/a"; with no guid or link
            // and title "T" it gets "T"; with none of the three it is skipped.
            if (item.getGuid() == null) item.setGuid(item.getLink() != null ? item.getLink() : item.getTitle());
            if (store && item.getGuid() != null && !context.database.hasFeedItem(item)) context.database.insertFeedItem(item);
        }
    }
}
