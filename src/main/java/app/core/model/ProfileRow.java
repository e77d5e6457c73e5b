/*
 * Filled from a profile's custom field list by ForumApi.getUserProfile, each field's name as
 * label.
 */
package app.core.model;

/** One row of a profile or statistics card: what it is and its value as shown. */
public class ProfileRow {
    public String label;
    public String value;
}
