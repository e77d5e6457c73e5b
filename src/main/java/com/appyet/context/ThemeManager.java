/*
 * Turns the metadata theme's colour strings and dark flag into Android colours and applies them to
 * list rows and snackbars. The secondary, progress and contrast-text colours all derive from
 * AccentColor, so changing it recolours marks, progress bars and action text together. Contrast
 * text is computed, not stored.
 */
package com.appyet.context;

import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.appyet.metadata.MetadataTheme;
import com.computer.science.information.technology.programming.languages.technical.books.R;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.snackbar.Snackbar;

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
        // Parsed from the theme's string on each call.
        return ColorUtils.parseColor(theme.ActionBarBgColor);
    }

    public int getAccentColor() {
        return ColorUtils.parseColor(theme.AccentColor);
    }

    /** Text drawn on the accent colour. */
    public int getAccentTextColor() {
        return ColorUtils.getContrastColor(getAccentColor());
    }

    /** Marks (the finished download icon) in the accent colour. */
    public int getSecondaryColor() {
        return getAccentColor();
    }

    /** Play-progress bars. */
    public int getProgressColor() {
        return getAccentColor();
    }

    /**
     * Colours an item row by the theme: a read item's title is dimmed; the other texts take the
     * secondary text colour; a card or frame takes the theme's card background, and the FLAT
     * styles lie flat.
     */
    public void applyItemStyle(boolean isRead, TextView title, TextView pubDate, TextView snippet, TextView podcast,
                               TextView subtitle, TextView extra1, TextView extra2, TextView extra3,
                               MaterialCardView card, View frame, String viewStyle) {
        // Null views are skipped, so row layouts that lack some of these views pass null for them.
        boolean dark = isDarkTheme();
        if (title != null) {
            // Example: a read item in a dark theme gets theme_dark_footer, the same colour as its
            // secondary texts; an unread item in a light theme gets theme_light_title.
            int color = isRead ? (dark ? R.color.theme_dark_footer : R.color.theme_light_footer)
                    : (dark ? R.color.theme_dark_title : R.color.theme_light_title);
            title.setTextColor(ContextCompat.getColor(title.getContext(), color));
        }
        for (TextView text : new TextView[]{pubDate, snippet, podcast, subtitle, extra1, extra2, extra3}) {
            if (text != null) {
                text.setTextColor(ContextCompat.getColor(text.getContext(), dark ? R.color.theme_dark_footer : R.color.grey600));
            }
        }
        int background = dark ? R.color.main_background_dark : R.color.card_background_light;
        if (card != null) {
            card.setCardBackgroundColor(ContextCompat.getColor(card.getContext(), background));
            // Matching is by substring, so any style name containing FLAT counts. Elevation is
            // only ever lowered here and never raised back.
            if (viewStyle != null && viewStyle.contains("FLAT")) card.setCardElevation(0);
        }
        // The frame takes the colour resource as its background.
        if (frame != null) frame.setBackgroundResource(background);
    }

    /** A snackbar in the action bar's colour, its action in the accent colour. */
    public void styleSnackbar(Snackbar snackbar) {
        // The text contrast is computed against the same primary colour so the text stays readable
        // on it.
        snackbar.getView().setBackgroundColor(getPrimaryColor());
        snackbar.setTextColor(ColorUtils.getContrastColor(getPrimaryColor()));
        snackbar.setActionTextColor(getAccentColor());
    }
}
