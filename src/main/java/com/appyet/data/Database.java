/*
 * Holds the app's local state in three SQLite tables. On first open the Module and Feed tables are
 * filled from the bundled metadata; syncs later add FeedItem rows and update feeds. Reads build
 * Module, Feed and FeedItem objects from fixed column lists, and the cursor indices depend on
 * their order. Every item list goes through getFeedItems, which applies the deleted, hide-read,
 * sort and paging rules. Writes go through update, which turns booleans into 0 or 1. Settings are
 * read on each query, so a changed sort or hide-read setting applies to the next page.
 */
package com.appyet.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.appyet.context.Settings;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.feed.model.FeedGroup;

/** The app's SQLite database: modules and feeds from the metadata, and the feeds' items. */
public class Database extends SQLiteOpenHelper {
    private static final String NAME = "app.db";
    /**
     * Raising VERSION makes SQLiteOpenHelper call onUpgrade on existing installs.
     */
    private static final int VERSION = 1;
    /**
     * This column order is the index order that readModule reads, so a change must be made in both
     * places.
     */
    private static final String MODULE_COLUMNS = "ModuleId, Guid, Name, Type, Layout, JsonData";
    /**
     * The indices 0 to 10 in getFeeds follow this order.
     */
    private static final String FEED_COLUMNS = "FeedId, ModuleId, Guid, Title, Link, FavIcon, ImageLink, ContentHash, "
            + "IsShowPublisher, IsShowPubDate, IsModuleImageDefault";
    /**
     * The indices 0 to 17 in readItems follow this order.
     */
    private static final String ITEM_COLUMNS = "FeedItemId, FeedId, Guid, Title, Link, Snippet, Thumbnail, Thumbnail1, "
            + "Thumbnail2, PubDate, ArticleStatus, IsRead, IsStar, IsDeleted, EnclosureLink, EnclosureType, "
            + "EnclosureDuration, EnclosureCurrentPosition";
    /**
     * Takes one argument, the module id, and matches every feed of that module through a subquery.
     */
    private static final String MODULE_FEEDS = "FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)";

    private final Metadata metadata;
    private final Settings settings;

    public Database(Context context, Metadata metadata, Settings settings) {
        super(context, NAME, null, VERSION);
        this.metadata = metadata;
        this.settings = settings;
    }

    /** First start: creates the tables and writes the metadata's modules and feeds. */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Module ids are the metadata's own. Feed and item ids come from AUTOINCREMENT, so feeds
        // get 1, 2, 3 and so on in the metadata's order.
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT, Name TEXT, Type TEXT, Layout TEXT, JsonData TEXT)");
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY AUTOINCREMENT, ModuleId INTEGER, Guid TEXT, "
                + "Title TEXT, Link TEXT, FavIcon TEXT, ImageLink TEXT, ContentHash TEXT, IsShowPublisher INTEGER, "
                + "IsShowPubDate INTEGER, IsModuleImageDefault INTEGER)");
        // The flags default to 0, so a newly inserted item is unread, unstarred and not deleted.
        db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER, Guid TEXT, "
                + "Title TEXT, Link TEXT, Snippet TEXT, Thumbnail TEXT, Thumbnail1 TEXT, Thumbnail2 TEXT, PubDate INTEGER, ArticleStatus TEXT, "
                + "IsRead INTEGER NOT NULL DEFAULT 0, IsStar INTEGER NOT NULL DEFAULT 0, IsDeleted INTEGER NOT NULL DEFAULT 0, "
                + "EnclosureLink TEXT, EnclosureType TEXT, EnclosureDuration INTEGER, EnclosureCurrentPosition INTEGER)");
        for (MetadataModule module : metadata.MetadataModules) {
            ContentValues values = new ContentValues();
            values.put("ModuleId", module.Id);
            values.put("Guid", module.Guid);
            values.put("Name", module.Name);
            values.put("Type", module.Type);
            values.put("Layout", module.Layout);
            // JsonData is stored as its toString() text; markModuleRead later parses it back with
            // Gson.
            values.put("JsonData", module.JsonData == null ? null : module.JsonData.toString());
            // insertOrThrow stops creation on a duplicate ModuleId. SQLiteOpenHelper runs onCreate
            // inside a transaction, so no half-filled tables remain.
            db.insertOrThrow("Module", null, values);
        }
        for (MetadataModuleFeed feed : metadata.MetadataModuleFeeds) {
            ContentValues values = new ContentValues();
            values.put("ModuleId", feed.ModuleId);
            values.put("Guid", feed.Guid);
            values.put("Title", feed.Title);
            values.put("Link", feed.Link);
            values.put("FavIcon", feed.FavIcon);
            values.put("IsShowPublisher", feed.IsShowPublisher);
            values.put("IsShowPubDate", feed.IsShowPubDate);
            values.put("IsModuleImageDefault", feed.IsModuleImageDefault);
            db.insertOrThrow("Feed", null, values);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<Module> getModules() {
        List<Module> modules = new ArrayList<Module>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT " + MODULE_COLUMNS + " FROM Module ORDER BY ModuleId", null)) {
            while (c.moveToNext()) modules.add(readModule(c));
        }
        return modules;
    }

    /** The module with this id, or null. */
    public Module getModule(long moduleId) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT " + MODULE_COLUMNS + " FROM Module WHERE ModuleId = ?",
                new String[]{String.valueOf(moduleId)})) {
            // Only the first row is read; ModuleId is the primary key, so there is at most one.
            return c.moveToFirst() ? readModule(c) : null;
        }
    }

    /** Keeps the layout the user chose for the module. */
    public void setModuleLayout(long moduleId, String layout) {
        // An id that matches no module changes nothing.
        getWritableDatabase().execSQL("UPDATE Module SET Layout = ? WHERE ModuleId = ?", new Object[]{layout, moduleId});
    }

    public List<Feed> getFeeds() {
        List<Feed> feeds = new ArrayList<Feed>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT " + FEED_COLUMNS + " FROM Feed ORDER BY FeedId", null)) {
            while (c.moveToNext()) {
                Feed feed = new Feed();
                feed.setFeedId(c.getLong(0));
                feed.setModuleId(c.getLong(1));
                feed.setGuid(c.getString(2));
                feed.setTitle(c.getString(3));
                feed.setLink(c.getString(4));
                feed.setFavIcon(c.getString(5));
                feed.setImageLink(c.getString(6));
                feed.setContentHash(c.getString(7));
                feed.setIsShowPublisher(c.getInt(8) != 0);
                feed.setIsShowPubDate(c.getInt(9) != 0);
                feed.setIsModuleImageDefault(c.getInt(10) != 0);
                feeds.add(feed);
            }
        }
        return feeds;
    }

    /** Keeps what the last parse learnt of the feed: its image and its document's hash. */
    public void updateFeed(Feed feed) {
        // Only these two columns change; title, link and icon stay as the metadata set them.
        getWritableDatabase().execSQL("UPDATE Feed SET ImageLink = ?, ContentHash = ? WHERE FeedId = ?",
                new Object[]{feed.getImageLink(), feed.getContentHash(), feed.getFeedId()});
    }

    /** Items of the module's feeds that are neither read nor deleted. */
    public long getUnreadCount(long moduleId) {
        // The join limits the count to the module's feeds, so items whose feed has no Feed row
        // aren't counted.
        return DatabaseUtils.longForQuery(getReadableDatabase(),
                "SELECT COUNT(*) FROM FeedItem JOIN Feed ON FeedItem.FeedId = Feed.FeedId "
                        + "WHERE Feed.ModuleId = ? AND FeedItem.IsRead = 0 AND FeedItem.IsDeleted = 0",
                new String[]{String.valueOf(moduleId)});
    }

    public List<FeedItem> getFeedItemsByModule(long moduleId, long limit, long offset) {
        return getFeedItems(MODULE_FEEDS, new Object[]{moduleId}, limit, offset);
    }

    public List<FeedItem> getFeedItemsByFeedGroup(FeedGroup group, long limit, long offset) {
        // One ? per feed id. An empty list yields IN (), which SQLite accepts and which matches
        // nothing.
        return getFeedItems("FeedId IN (" + placeholders(group.feedIds.size()) + ")", group.feedIds.toArray(), limit, offset);
    }

    public List<FeedItem> getAllFeedItems(long limit, long offset) {
        // "1" is a condition that is true for every row.
        return getFeedItems("1", new Object[0], limit, offset);
    }

    /** Items whose title or text holds the term. */
    public List<FeedItem> searchFeedItems(String term, long limit, long offset) {
        // The term is not escaped, so % and _ in it act as wildcards. SQLite's LIKE ignores case
        // for ASCII letters.
        String pattern = "%" + term + "%";
        return getFeedItems("Title LIKE ? OR Snippet LIKE ?", new Object[]{pattern, pattern}, limit, offset);
    }

    /** Items with one of the ids that the condition selects. */
    public List<FeedItem> getFeedItemsWhere(String where, List<Long> ids, long limit, long offset) {
        // The caller's condition is wrapped in parentheses so that its own OR can't escape the id
        // filter.
        return getFeedItems("(" + where + ") AND FeedItemId IN (" + placeholders(ids.size()) + ")", ids.toArray(), limit, offset);
    }

    /**
     * One page of the items the condition selects, never deleted ones, read ones only while the
     * hide-read setting is off; newest first unless the sort setting says oldest first.
     */
    public List<FeedItem> getFeedItems(String where, Object[] args, long limit, long offset) {
        // Read on each call, so a changed setting takes effect on the next page.
        String order = settings.getSortArticleBy() == 1 ? "ASC" : "DESC";
        // The paging values go after the caller's arguments to fill LIMIT ? OFFSET ?. Example:
        // args [5] with limit 20 and offset 40 become [5, 20, 40], the third page of 20.
        Object[] all = Arrays.copyOf(args, args.length + 2);
        all[args.length] = limit;
        all[args.length + 1] = offset;
        // The where clause is parenthesised so that an OR in it still leaves deleted items out.
        // FeedItemId breaks PubDate ties, so pages with equal dates neither overlap nor skip rows.
        return readItems("SELECT " + ITEM_COLUMNS + " FROM FeedItem WHERE (" + where + ") AND IsDeleted = 0"
                + (settings.isHideRead() ? " AND IsRead = 0" : "")
                + " ORDER BY PubDate " + order + ", FeedItemId " + order + " LIMIT ? OFFSET ?", all);
    }

    /** The stored rows of the listed items (placeholders and preview items left out). */
    public List<FeedItem> reloadFeedItems(List<FeedItem> items) {
        List<Long> ids = new ArrayList<Long>();
        for (FeedItem item : items) {
            // Example: items with ids 3, -1 and 9 plus a null item query only 3 and 9. There is no
            // ORDER BY, so the rows need not follow the input order.
            if (item != null && item.getFeedItemId() != null && item.getFeedItemId() >= 0) ids.add(item.getFeedItemId());
        }
        return readItems("SELECT " + ITEM_COLUMNS + " FROM FeedItem WHERE FeedItemId IN (" + placeholders(ids.size()) + ")",
                ids.toArray());
    }

    /** True when the feed already holds an item with this guid or link. */
    public boolean hasFeedItem(FeedItem item) {
        // The link falls back to the guid so that neither bound value is null, which a String[]
        // binding rejects; processItems only calls this with a guid set.
        String link = item.getLink() == null ? item.getGuid() : item.getLink();
        // Matches within the same feed only, so an item with the same guid in another feed counts
        // as new.
        return DatabaseUtils.longForQuery(getReadableDatabase(),
                "SELECT COUNT(*) FROM FeedItem WHERE FeedId = ? AND (Guid = ? OR Link = ?)",
                new String[]{String.valueOf(item.getFeed().getFeedId()), item.getGuid(), link}) > 0;
    }

    public void insertFeedItem(FeedItem item) {
        ContentValues values = new ContentValues();
        // getFeed() must already be set, as attachFeed does before a sync stores items.
        values.put("FeedId", item.getFeed().getFeedId());
        values.put("Guid", item.getGuid());
        values.put("Title", item.getTitle());
        values.put("Link", item.getLink());
        values.put("Snippet", item.getSnippet());
        values.put("Thumbnail", item.getThumbnail());
        values.put("Thumbnail1", item.getThumbnail1());
        values.put("Thumbnail2", item.getThumbnail2());
        // Dates are stored as epoch milliseconds, and readItems turns them back into Date.
        values.put("PubDate", item.getPubDate() == null ? null : item.getPubDate().getTime());
        values.put("EnclosureLink", item.getEnclosureLink());
        values.put("EnclosureType", item.getEnclosureType());
        values.put("EnclosureDuration", item.getEnclosureDuration());
        // Columns not put here (ArticleStatus, the flags, the playback position) start as null or
        // their default 0. The new row id becomes the item's id so that later updates can find it.
        item.setFeedItemId(getWritableDatabase().insertOrThrow("FeedItem", null, values));
    }

    public void setStar(long feedItemId, boolean star) {
        update("UPDATE FeedItem SET IsStar = ? WHERE FeedItemId = ?", star, feedItemId);
    }

    public void setRead(FeedItem item, boolean read) {
        // An item that was never inserted has a null id, and the UPDATE then matches no row.
        update("UPDATE FeedItem SET IsRead = ? WHERE FeedItemId = ?", read, item.getFeedItemId());
    }

    public void setEnclosureCurrentPosition(long feedItemId, int position) {
        update("UPDATE FeedItem SET EnclosureCurrentPosition = ? WHERE FeedItemId = ?", position, feedItemId);
    }

    /** Marks the item deleted, or (false) restores it. */
    public void deleteFeedItem(FeedItem item, boolean deleted) {
        update("UPDATE FeedItem SET IsDeleted = ? WHERE FeedItemId = ?", deleted, item.getFeedItemId());
    }

    /** deleteFeedItem for each listed item, in one transaction; the number of items. */
    public int deleteFeedItems(List<FeedItem> items, boolean deleted) {
        SQLiteDatabase db = getWritableDatabase();
        // getWritableDatabase returns the same open database each time, so the per-item updates in
        // deleteFeedItem join this transaction, and one failure rolls all of them back.
        db.beginTransaction();
        try {
            for (FeedItem item : items) deleteFeedItem(item, deleted);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Returns the size of the list, not the number of rows changed.
        return items.size();
    }

    public void markRead(List<FeedItem> items) {
        for (FeedItem item : items) {
            // Null items and items without an id are skipped instead of failing.
            if (item != null && item.getFeedItemId() != null) setRead(item, true);
        }
    }

    /** Marks read the items of the module's feeds, or of a FeedGroup's feeds. */
    public void markModuleRead(long moduleId) {
        Module module = getModule(moduleId);
        // A FeedGroup module has no feeds of its own; its JsonData lists the feeds it gathers, so
        // feedIds [2, 5] marks the items of feeds 2 and 5.
        if ("FeedGroup".equals(module.getType())) {
            List<Long> feedIds = new Gson().fromJson(module.getJsonData(), FeedGroup.class).feedIds;
            update("UPDATE FeedItem SET IsRead = 1 WHERE FeedId IN (" + placeholders(feedIds.size()) + ")", feedIds.toArray());
        } else {
            update("UPDATE FeedItem SET IsRead = 1 WHERE " + MODULE_FEEDS, moduleId);
        }
    }

    /** Marks read the items a module's query (MetadataModuleFeedSql) selects. */
    public void markReadByQuery(String where) {
        // The where clause is inserted as raw SQL, not bound, so it must be a complete condition.
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE " + where);
    }

    /** Drops the module with its feeds and their items; starred items stay when keepStarred. */
    public void unsubscribeModule(long moduleId, boolean keepStarred) {
        // Items go first because MODULE_FEEDS finds them through the module's Feed rows, which the
        // next step deletes. Starred items that are kept then point at a feed that no longer
        // exists.
        update("DELETE FROM FeedItem WHERE " + MODULE_FEEDS + (keepStarred ? " AND IsStar = 0" : ""), moduleId);
        update("DELETE FROM Feed WHERE ModuleId = ?", moduleId);
        update("DELETE FROM Module WHERE ModuleId = ?", moduleId);
    }

    /** Drops the items whose feed is gone, except starred ones. */
    public void cleanup() {
        // Starred items are kept here as well, including those that unsubscribeModule left behind.
        getWritableDatabase().execSQL("DELETE FROM FeedItem WHERE IsStar = 0 AND FeedId NOT IN (SELECT FeedId FROM Feed)");
    }

    private void update(String sql, Object... args) {
        for (int i = 0; i < args.length; i++) {
            // Booleans become 1 or 0, the values the IsRead = 0 and IsStar = 0 filters compare
            // against. args is the varargs array and is changed in place.
            if (args[i] instanceof Boolean) args[i] = (Boolean) args[i] ? 1 : 0;
        }
        getWritableDatabase().execSQL(sql, args);
    }

    private List<FeedItem> readItems(String sql, Object[] args) {
        String[] values = new String[args.length];
        // rawQuery binds only strings, so every argument, numbers included, is passed as its text.
        for (int i = 0; i < args.length; i++) values[i] = String.valueOf(args[i]);
        List<FeedItem> items = new ArrayList<FeedItem>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, values)) {
            while (c.moveToNext()) {
                FeedItem item = new FeedItem();
                item.setFeedItemId(c.getLong(0));
                Feed feed = new Feed();
                // The Feed carries only its id; a caller that needs its title or link must look it
                // up.
                feed.setFeedId(c.getLong(1));
                item.setFeed(feed);
                item.setGuid(c.getString(2));
                item.setTitle(c.getString(3));
                item.setLink(c.getString(4));
                item.setSnippet(c.getString(5));
                item.setThumbnail(c.getString(6));
                item.setThumbnail1(c.getString(7));
                item.setThumbnail2(c.getString(8));
                item.setPubDate(c.isNull(9) ? null : new Date(c.getLong(9)));
                // The stored text must name an ArticleStatusEnum constant, or valueOf throws
                // IllegalArgumentException.
                item.setArticleStatus(c.isNull(10) ? null : FeedItem.ArticleStatusEnum.valueOf(c.getString(10)));
                item.setIsRead(c.getInt(11) != 0);
                item.setIsStar(c.getInt(12) != 0);
                item.setIsDeleted(c.getInt(13) != 0);
                item.setEnclosureLink(c.getString(14));
                item.setEnclosureType(c.getString(15));
                // isNull keeps a missing duration or position as null, where getInt alone would
                // give 0.
                item.setEnclosureDuration(c.isNull(16) ? null : c.getInt(16));
                item.setEnclosureCurrentPosition(c.isNull(17) ? null : c.getInt(17));
                items.add(item);
            }
        }
        return items;
    }

    private static String placeholders(int count) {
        // Example: count 3 gives "?, ?, ?", one placeholder per bound value.
        return String.join(", ", Collections.nCopies(count, "?"));
    }

    private static Module readModule(Cursor c) {
        Module module = new Module();
        module.setModuleId(c.getLong(0));
        module.setGuid(c.getString(1));
        module.setName(c.getString(2));
        module.setType(c.getString(3));
        module.setLayout(c.getString(4));
        module.setJsonData(c.getString(5));
        return module;
    }
}
