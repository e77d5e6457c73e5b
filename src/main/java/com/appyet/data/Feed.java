/*
 * Holds one feed's stored settings and the result of its last parse: identity and link, display
 * switches for its item rows, the feed's image and content hash, and the parsed items. Fields
 * start at Java defaults except the publisher and publication-date switches, which start true, so
 * a feed that never sets them shows both. Callers write values through the setters and read them
 * back unchanged; nothing here validates or derives a value.
 */
package com.appyet.data;

import java.util.List;

/** A row of the Feed table; a parse fills in its items. */
public class Feed {
    /**
     * Only a setter exists for the type, so within this class the value is written but never read
     * back.
     */
    public enum FeedTypeEnum { RSS, ATOM, RDF }

    private long feedId;
    private long moduleId;
    private String guid;
    private String title;
    private String link;
    private String favIcon;
    private String imageLink;
    private String contentHash;
    /**
     * Both start true, matching MetadataModuleFeed's defaults for the same switches.
     */
    private boolean isShowPublisher = true;
    private boolean isShowPubDate = true;
    private boolean isModuleImageDefault;
    private FeedTypeEnum feedType;
    /**
     * Null until setFeedItems runs; the list is stored as given, so later changes to it show
     * through getFeedItems.
     */
    private List<FeedItem> feedItems;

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
    /** The feed's own image (its channel image or logo), from the last parse. */
    public String getImageLink() { return imageLink; }
    public void setImageLink(String imageLink) { this.imageLink = imageLink; }
    /** The hash of the document the last successful parse read: an equal one is unchanged. */
    public String getContentHash() { return contentHash; }
    public void setContentHash(String contentHash) { this.contentHash = contentHash; }
    /** Rows show the feed's title and icon under the item's title. */
    public boolean getIsShowPublisher() { return isShowPublisher; }
    public void setIsShowPublisher(boolean isShowPublisher) { this.isShowPublisher = isShowPublisher; }
    public boolean getIsShowPubDate() { return isShowPubDate; }
    public void setIsShowPubDate(boolean isShowPubDate) { this.isShowPubDate = isShowPubDate; }
    /** Rows of items without a thumbnail show the feed's image instead of none. */
    public boolean getIsModuleImageDefault() { return isModuleImageDefault; }
    public void setIsModuleImageDefault(boolean isModuleImageDefault) { this.isModuleImageDefault = isModuleImageDefault; }
    public void setFeedType(FeedTypeEnum feedType) { this.feedType = feedType; }
    public List<FeedItem> getFeedItems() { return feedItems; }
    public void setFeedItems(List<FeedItem> feedItems) { this.feedItems = feedItems; }
}
