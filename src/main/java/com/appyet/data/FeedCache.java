/*
 * Keeps the feed lists that the item lists share, and answers a query module's item request from
 * configuration. queryFeedItems scans the configured SQL entries for the module's id and hands the
 * first match's condition to the database with no bound arguments.
 */
package com.appyet.data;

import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;

import java.util.Hashtable;
import java.util.List;

/** The feeds as the item lists last read them, shared by the lists and their tasks. */
public class FeedCache {
    public List<Feed> feeds;
    /** Each feed's metadata entry (whether its items may be deleted), by feed id. */
    public Hashtable<Long, MetadataModuleFeed> moduleFeedsById;
    public Hashtable<Long, Feed> feedsById;

    private final Metadata metadata;
    private final Database database;

    public FeedCache(Metadata metadata, Database database) {
        this.metadata = metadata;
        this.database = database;
    }

    /** A FeedQuery module's items: those its MetadataModuleFeedSql's query selects; null when it has none. */
    public List<FeedItem> queryFeedItems(Module module, long limit, long offset) {
        // Linear scan in configuration order; if two entries share a module id, only the first is
        // ever used.
        for (MetadataModuleFeedSql sql : metadata.MetadataModuleFeedSqls) {
            // An empty argument array is passed, so nothing is bound into the condition and it
            // must stand on its own.
            if (sql.ModuleId == module.getModuleId()) return database.getFeedItems(sql.Query, new Object[0], limit, offset);
        }
        return null;
    }
}
