/*
 * Filled by ForumApi.getUserProfile; online and the counts are boxed, so unboxing a missing one
 * throws a NullPointerException, and customFields stays null when no field list came.
 */
package app.core.data.forum;

import app.core.model.ProfileRow;

import java.util.Date;
import java.util.List;

/** A member's profile as the forum gives it; a field the server leaves out stays null. */
public class ProfileDetails {
    public String displayName;
    public String avatarUrl;
    public Boolean online;
    public Date lastActivity;
    public Date registeredOn;
    public Integer postCount;
    public Integer followingCount;
    public Integer followerCount;
    /** The forum's own profile fields (label and value). */
    public List<ProfileRow> customFields;
}
