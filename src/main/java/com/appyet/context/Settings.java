/*
 * Reads and writes each user setting directly in the default SharedPreferences, so no value is
 * cached and every getter sees the latest write. Defaults for the content and forum servers come
 * from string resources. Forum keys carry the module id, so each forum module keeps its own
 * server, user name and password.
 */
package com.appyet.context;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.core.data.forum.AccountData;

import com.computer.science.information.technology.programming.languages.technical.books.R;

import app.core.model.Constants;

/** The user's settings, kept in the default shared preferences. */
public class Settings {
    private final SharedPreferences preferences;
    private final String defaultContentBaseUrl;
    private final String defaultForumUrl;

    public Settings(Context context) {
        // The resource defaults are read once here, and a stored preference overrides them.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        defaultContentBaseUrl = context.getString(R.string.content_base_url);
        defaultForumUrl = context.getString(R.string.forum_url);
    }

    /** The server that the data file's relative links (feeds, thumbnails) are read against. */
    public String getContentBaseUrl() {
        return preferences.getString("ContentBaseUrl", defaultContentBaseUrl);
    }

    /** 0: rounded corners, 1: circle. */
    public int getThumbnailStyle() {
        // Stored as a string, because list preferences save strings, and then parsed; a
        // non-numeric value throws NumberFormatException.
        return Integer.parseInt(preferences.getString("ThumbnailStyle", "0"));
    }

    /** The XML-RPC address of a forum module's server. */
    public String getForumUrl(long moduleId) {
        // Module 7 reads the key "ForumUrl_7"; modules without their own entry share the resource
        // default.
        return preferences.getString("ForumUrl_" + moduleId, defaultForumUrl);
    }

    /** The user name a forum module signs in with by itself; null when none is stored. */
    public String getUserName(AccountData account) {
        return preferences.getString("ForumUserName_" + account.moduleId, null);
    }

    public String getPassword(AccountData account) {
        return preferences.getString("ForumPassword_" + account.moduleId, null);
    }

    /** Stores the user name, or clears it (null). */
    public void setUserName(AccountData account, String userName) {
        // apply() writes to memory at once and to disk in the background, so the next getter
        // already sees the value.
        preferences.edit().putString("ForumUserName_" + account.moduleId, userName).apply();
    }

    public void setPassword(AccountData account, String password) {
        preferences.edit().putString("ForumPassword_" + account.moduleId, password).apply();
    }

    /** The values are read from the preferences on each call: nothing is held to reload. */
    public void refresh() {
    }

    /** Item lists leave out read items. */
    public boolean isHideRead() {
        return preferences.getBoolean("HideRead", false);
    }

    public void setHideRead(boolean hideRead) {
        preferences.edit().putBoolean("HideRead", hideRead).apply();
    }

    /** The index in sortarticleby_entries: 0 newest first, 1 oldest first. */
    public int getSortArticleBy() {
        // Kept as an int, unlike the string-backed list values; a value stored under this key with
        // another type makes getInt throw ClassCastException.
        return preferences.getInt("SortArticleBy", 0);
    }

    public void setSortArticleBy(int sortBy) {
        preferences.edit().putInt("SortArticleBy", sortBy).apply();
    }

    /** The layout of item lists whose module names none. */
    public String getDefaultLayout() {
        return preferences.getString("DefaultLayout", "LIST");
    }

    /** Starring an item marks it unread. */
    public boolean isUnreadOnStar() {
        return preferences.getBoolean("UnreadOnStar", false);
    }

    public boolean isConfirmMarkAllRead() {
        return preferences.getBoolean("ConfirmMarkAllRead", true);
    }

    /** 1: the search icon in the menu, 2: the search field in the app bar. */
    public int getSearchMode() {
        // Parsed like getThumbnailStyle, and fails the same way on non-numeric text.
        return Integer.parseInt(preferences.getString("SearchMode", "1"));
    }

    public Constants.ListStyle getListStyle() {
        // The stored name must match a ListStyle constant exactly, or valueOf throws
        // IllegalArgumentException.
        return Constants.ListStyle.valueOf(preferences.getString("ListStyle", Constants.ListStyle.ClassicRich.name()));
    }
}
