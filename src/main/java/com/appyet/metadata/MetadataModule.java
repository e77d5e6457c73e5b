package com.appyet.metadata;

public class MetadataModule {
    public long Id;
    public String Guid;
    public String Name;
    /** Feed, Media, FeedGroup, FeedQuery, Forum or Twitter */
    public String Type;
    public String Layout;
}
