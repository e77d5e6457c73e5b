package com.appyet.context;

import com.appyet.metadata.MetadataTheme;

import app.core.util.ColorUtils;

/** The app's colours, from the metadata's theme. */
public class ThemeManager {
    private final MetadataTheme theme;

    public ThemeManager(MetadataTheme theme) {
        this.theme = theme;
    }

    public boolean isDarkTheme() {
        return theme.IsDark;
    }

    public MetadataTheme getCurrentTheme() {
        return theme;
    }

    /** The action bar's colour. */
    public int getPrimaryColor() {
        return ColorUtils.parseColor(theme.ActionBarBgColor);
    }

    public int getAccentColor() {
        return ColorUtils.parseColor(theme.AccentColor);
    }

    /** Text drawn on the accent colour. */
    public int getAccentTextColor() {
        return ColorUtils.getContrastColor(getAccentColor());
    }
}
