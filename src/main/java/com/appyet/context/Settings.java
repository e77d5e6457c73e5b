package com.appyet.context;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** The user's settings, kept in the default shared preferences. */
public class Settings {
    private final SharedPreferences preferences;

    public Settings(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** 0: rounded corners, 1: circle. */
    public int getThumbnailStyle() {
        return Integer.parseInt(preferences.getString("ThumbnailStyle", "0"));
    }
}
