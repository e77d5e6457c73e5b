package com.appyet.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;

import java.util.ArrayList;
import java.util.List;

/** The app's SQLite database: modules and feeds from the metadata, and the feeds' items. */
public class Database extends SQLiteOpenHelper {
    private static final String NAME = "app.db";
    private static final int VERSION = 1;
    private static final String MODULE_COLUMNS = "ModuleId, Guid, Name, Type, Layout";
    private static final String FEED_COLUMNS = "FeedId, ModuleId, Guid, Title, Link, FavIcon";

    private final Metadata metadata;

    public Database(Context context, Metadata metadata) {
        super(context, NAME, null, VERSION);
        this.metadata = metadata;
    }

    /** First start: creates the tables and writes the metadata's modules and feeds. */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT, Name TEXT, Type TEXT, Layout TEXT)");
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY AUTOINCREMENT, ModuleId INTEGER, Guid TEXT, "
                + "Title TEXT, Link TEXT, FavIcon TEXT)");
        db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER, Guid TEXT, "
                + "Title TEXT, Link TEXT, Snippet TEXT, Thumbnail TEXT, PubDate INTEGER, ArticleStatus TEXT, "
                + "IsRead INTEGER NOT NULL DEFAULT 0, IsStar INTEGER NOT NULL DEFAULT 0, IsDeleted INTEGER NOT NULL DEFAULT 0, "
                + "EnclosureLink TEXT, EnclosureType TEXT, EnclosureDuration INTEGER, EnclosureCurrentPosition INTEGER)");
        for (MetadataModule module : metadata.MetadataModules) {
            ContentValues values = new ContentValues();
            values.put("ModuleId", module.Id);
            values.put("Guid", module.Guid);
            values.put("Name", module.Name);
            values.put("Type", module.Type);
            values.put("Layout", module.Layout);
            db.insertOrThrow("Module", null, values);
        }
        for (MetadataModuleFeed feed : metadata.MetadataModuleFeeds) {
            ContentValues values = new ContentValues();
            values.put("ModuleId", feed.ModuleId);
            values.put("Guid", feed.Guid);
            values.put("Title", feed.Title);
            values.put("Link", feed.Link);
            values.put("FavIcon", feed.FavIcon);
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
            return c.moveToFirst() ? readModule(c) : null;
        }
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
                feeds.add(feed);
            }
        }
        return feeds;
    }

    /** Items of the module's feeds that are neither read nor deleted. */
    public long getUnreadCount(long moduleId) {
        return DatabaseUtils.longForQuery(getReadableDatabase(),
                "SELECT COUNT(*) FROM FeedItem JOIN Feed ON FeedItem.FeedId = Feed.FeedId "
                        + "WHERE Feed.ModuleId = ? AND FeedItem.IsRead = 0 AND FeedItem.IsDeleted = 0",
                new String[]{String.valueOf(moduleId)});
    }

    private static Module readModule(Cursor c) {
        Module module = new Module();
        module.setModuleId(c.getLong(0));
        module.setGuid(c.getString(1));
        module.setName(c.getString(2));
        module.setType(c.getString(3));
        module.setLayout(c.getString(4));
        return module;
    }
}
