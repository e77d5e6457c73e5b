/*
 * Carries one feed item's stored columns plus per-row state that only the list rows use: download
 * state, progress and the now-playing marker. compare decides whether a shown row still matches
 * this item's stored state, and applyChange copies that same state onto the shown row, so the two
 * must cover the same fields. The media URL comes from the enclosure link, and the cache key comes
 * from the first thumbnail only.
 */
package com.appyet.data;

import com.appyet.context.ApplicationContext;

import java.util.Date;
import java.util.Objects;

import app.util.FileUtils;

/** A row of the FeedItem table, with the download and playback state its list row shows. */
public class FeedItem {
    public enum ArticleStatusEnum { DownloadPending, DownloadCompleted }

    public enum FlagEnum { None }

    /**
     * Boxed, so an item can carry no id; compare matches ids with Objects.equals, which treats two
     * nulls as equal.
     */
    private Long feedItemId;
    private Feed feed;
    private String guid;
    private String title;
    private String link;
    private String snippet;
    private String thumbnail;
    private String thumbnail1;
    private String thumbnail2;
    private Date pubDate;
    private ArticleStatusEnum articleStatus;
    private boolean isRead;
    private boolean isStar;
    private boolean isDeleted;
    private String enclosureLink;
    private String enclosureType;
    private Integer enclosureDuration;
    private Integer enclosureCurrentPosition;
    /**
     * The only flag value is None, and only a setter exists here.
     */
    private FlagEnum flag = FlagEnum.None;

    /** The download state the row last showed: -2 not looked up yet, -1 no download, else a Download.STATE_* value. */
    public int DownloadState = -2;
    /**
     * Neither compare nor applyChange touches this; whatever sets DownloadState keeps it current.
     */
    public float PercentDownloaded;
    /** The row shows the now-playing marker, in playState. */
    public boolean isPlaying;
    public int playState;

    public Long getFeedItemId() { return feedItemId; }
    public void setFeedItemId(Long feedItemId) { this.feedItemId = feedItemId; }
    public Feed getFeed() { return feed; }
    public void setFeed(Feed feed) { this.feed = feed; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    public String getSnippet() { return snippet; }
    public void setSnippet(String snippet) { this.snippet = snippet; }
    public String getThumbnail() { return thumbnail; }
    public void setThumbnail(String thumbnail) { this.thumbnail = thumbnail; }
    public String getThumbnail1() { return thumbnail1; }
    public void setThumbnail1(String thumbnail1) { this.thumbnail1 = thumbnail1; }
    public String getThumbnail2() { return thumbnail2; }
    public void setThumbnail2(String thumbnail2) { this.thumbnail2 = thumbnail2; }
    public Date getPubDate() { return pubDate; }
    public void setPubDate(Date pubDate) { this.pubDate = pubDate; }
    public ArticleStatusEnum getArticleStatus() { return articleStatus; }
    public void setArticleStatus(ArticleStatusEnum articleStatus) { this.articleStatus = articleStatus; }
    public boolean getIsRead() { return isRead; }
    public void setIsRead(boolean isRead) { this.isRead = isRead; }
    public boolean getIsStar() { return isStar; }
    public void setIsStar(boolean isStar) { this.isStar = isStar; }
    public boolean getIsDeleted() { return isDeleted; }
    public void setIsDeleted(boolean isDeleted) { this.isDeleted = isDeleted; }
    public String getEnclosureLink() { return enclosureLink; }
    public void setEnclosureLink(String enclosureLink) { this.enclosureLink = enclosureLink; }
    public String getEnclosureType() { return enclosureType; }
    public void setEnclosureType(String enclosureType) { this.enclosureType = enclosureType; }
    public Integer getEnclosureDuration() { return enclosureDuration; }
    public void setEnclosureDuration(Integer enclosureDuration) { this.enclosureDuration = enclosureDuration; }
    public Integer getEnclosureCurrentPosition() { return enclosureCurrentPosition; }
    public void setEnclosureCurrentPosition(Integer enclosureCurrentPosition) { this.enclosureCurrentPosition = enclosureCurrentPosition; }
    public void setFlag(FlagEnum flag) { this.flag = flag; }

    /** The enclosure's URL, which the download tracker and the player key on. */
    public String getMediaUrl() {
        // Null when the item has no enclosure link.
        return enclosureLink;
    }

    /** The image cache's key for the item's thumbnail; null when it has none. */
    public String getThumbnailMD5() {
        // Only the first thumbnail is keyed; thumbnail1 and thumbnail2 never affect the result.
        return thumbnail == null ? null : FileUtils.getCacheKey(thumbnail);
    }

    /**
     * True when the row showing `shown` needs no redraw for this row's state: read, star, deleted,
     * played position, article status, and the now-playing marker against the app's playing item.
     */
    public boolean compare(FeedItem shown, ApplicationContext context) {
        // Example: the app plays item 7, and the shown row has id 7 but isPlaying false; the last
        // test becomes false == true, so compare returns false and the row needs a redraw even
        // when every stored field matches. Positions and durations are boxed and compared with
        // Objects.equals, so null against null counts as equal.
        return shown.isRead == isRead && shown.isStar == isStar && shown.isDeleted == isDeleted
                && Objects.equals(shown.enclosureCurrentPosition, enclosureCurrentPosition)
                && Objects.equals(shown.enclosureDuration, enclosureDuration)
                && shown.articleStatus == articleStatus
                && shown.isPlaying == Objects.equals(shown.feedItemId, context.playingFeedItemId);
    }

    /** Takes the stored state of the same item (see compare). */
    public void applyChange(FeedItem stored) {
        // Copies exactly the fields compare checks except the now-playing marker, which compare
        // derives from the app's playing item, so isPlaying must be set on the row separately.
        isRead = stored.isRead;
        isStar = stored.isStar;
        isDeleted = stored.isDeleted;
        enclosureCurrentPosition = stored.enclosureCurrentPosition;
        enclosureDuration = stored.enclosureDuration;
        articleStatus = stored.articleStatus;
    }
}
