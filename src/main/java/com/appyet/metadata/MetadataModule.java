/*
 * Configuration entry for one module; Type picks its kind, and JsonData holds that kind's settings
 * as a parsed JSON object.
 */
package com.appyet.metadata;

import com.google.gson.JsonObject;

public class MetadataModule {
    public long Id;
    public String Guid;
    public String Name;
    /** Feed, Media, FeedGroup, FeedQuery, All, Download, Forum or Twitter */
    public String Type;
    public String Layout;
    /** The module's own settings: a FeedGroup's {"feedIds": [...]} */
    public JsonObject JsonData;
}
