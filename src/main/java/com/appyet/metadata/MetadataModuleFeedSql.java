/*
 * Links a module id to the SQL condition that selects its items.
 */
package com.appyet.metadata;

public class MetadataModuleFeedSql {
    public long ModuleId;
    /** The condition on FeedItem columns that selects the module's items (and marks them read). */
    public String Query;
}
