/*
 * Plain holder for the app's configuration sections: global settings, theme, modules, and the
 * per-module feed, query and Twitter entries.
 */
package com.appyet.metadata;

import java.util.List;

/** The app's configuration, read from assets/metadata.json (field names as in the file). */
public class Metadata {
    public MetadataSetting MetadataSetting;
    public MetadataTheme MetadataTheme;
    public List<MetadataModule> MetadataModules;
    public List<MetadataModuleFeed> MetadataModuleFeeds;
    public List<MetadataModuleFeedSql> MetadataModuleFeedSqls;
    public List<MetadataModuleTwitter> MetadataModuleTwitters;
}
