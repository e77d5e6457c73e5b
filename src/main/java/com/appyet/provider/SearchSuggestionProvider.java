/*
 * Stores recent search queries, one line each, under an authority built from the package name.
 */
package com.appyet.provider;

import android.content.SearchRecentSuggestionsProvider;

/** The recent search queries that the search field suggests (authority: the package + ".suggestion.provider"). */
public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {
    @Override
    public boolean onCreate() {
        // Set before super.onCreate, which rejects a provider whose authority is unset.
        setupSuggestions(getContext().getPackageName() + ".suggestion.provider", DATABASE_MODE_QUERIES);
        return super.onCreate();
    }
}
