/*
 * Reads an RSS 2.0 document. The rss root's channel gives the feed image link and one item per
 * item element, each appended to items. It returns false and adds nothing when the root isn't rss
 * or has no channel.
 */
package app.feed.parser.xml;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.w3c.dom.Element;

import java.net.URL;
import java.util.List;

/** RSS 2.0: rss > channel > item. */
public class RssParser extends FeedParser {
    public RssParser(ApplicationContext context) {
        super(context);
    }

    @Override
    protected boolean read(Element root, Feed feed, URL base, List<FeedItem> items) {
        Element channel = child(root, null, "channel");
        // The channel is looked up before the root name is checked, but nothing is read until both
        // hold.
        if (!"rss".equals(root.getLocalName()) || channel == null) return false;
        feed.setImageLink(resolve(base, text(child(channel, null, "image"), null, "url")));
        for (Element e : children(channel, null, "item")) {
            Element enclosure = child(e, null, "enclosure");
            String description = text(e, null, "description");
            // The encoded element is used only when description is missing. The enclosure url and
            // type stay null when the item has no enclosure.
            items.add(newItem(e, base, text(e, null, "title"), text(e, null, "link"), text(e, null, "guid"),
                    description != null ? description : text(e, ANY, "encoded"), text(e, null, "pubDate"),
                    enclosure == null ? null : enclosure.getAttribute("url"),
                    enclosure == null ? null : enclosure.getAttribute("type")));
        }
        return true;
    }
}
