package com.appyet.data;

/** A row of the Feed table. */
public class Feed {
    private long feedId;
    private long moduleId;
    private String guid;
    private String title;
    private String link;
    private String favIcon;

    public long getFeedId() { return feedId; }
    public void setFeedId(long feedId) { this.feedId = feedId; }
    public long getModuleId() { return moduleId; }
    public void setModuleId(long moduleId) { this.moduleId = moduleId; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    public String getFavIcon() { return favIcon; }
    public void setFavIcon(String favIcon) { this.favIcon = favIcon; }
}
