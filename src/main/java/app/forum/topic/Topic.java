/*
 * A plain holder with public mutable fields, read by ForumTopicFragment's rows.
 */
package app.forum.topic;

/** A forum topic as the lists show it. */
public class Topic {
    public String title;
    /** the user who started it */
    public String author;
}
