/*
 * Plain holder for one row of the local media lists; which fields matter depends on itemType, and
 * every field is public and set directly.
 */
package com.appyet.entity.mediastore;

/** A row of the local media lists: a section header (itemType 0), a media file or a folder. */
public class MediaStoreItem {
    public int itemType;
    /** the header's title, the file's or the folder's name */
    public String name;
    /** the local file; for a folder, the file its thumbnail is read from */
    public String path;
    public String thumbnailUrl;
    /** "Local.Video", "Local.Audio", ... */
    public String mediaType;
    /** in seconds */
    public int duration;
    /** a folder's number of files */
    public int count;
}
