/*
 * Holds only the member feeds' ids, as Long values from the module's JsonData.
 */
package app.feed.model;

import java.util.List;

/** A FeedGroup module's JsonData: the feeds whose items it lists. */
public class FeedGroup {
    public List<Long> feedIds;
}
