package com.appyet.context;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.computer.science.information.technology.programming.languages.technical.books.R;

/** The user's settings, kept in the default shared preferences. */
public class Settings {
    private final SharedPreferences preferences;
    private final String defaultContentBaseUrl;

    public Settings(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        defaultContentBaseUrl = context.getString(R.string.content_base_url);
    }

    /** The server that the data file's relative links (feeds, thumbnails) are read against. */
    public String getContentBaseUrl() {
        return preferences.getString("ContentBaseUrl", defaultContentBaseUrl);
    }

    /** 0: rounded corners, 1: circle. */
    public int getThumbnailStyle() {
        return Integer.parseInt(preferences.getString("ThumbnailStyle", "0"));
    }
}
