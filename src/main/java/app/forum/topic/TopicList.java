/*
 * Holds only the DisplayMode enum, which callers pass as a serializable argument to choose which
 * topics a list loads.
 */
package app.forum.topic;

/** A list of a forum's topics, by the way it was chosen. */
public class TopicList {
    public enum DisplayMode {
        /** the forum's latest topics */
        Latest,
        /** the topics a user started */
        StartedBy,
        /** the topics a user replied in */
        RepliedBy,
        /** the topics whose title or posts hold a query */
        Search
    }
}
