/*
 * Reads an Atom document into FeedParser items: the feed's logo or icon becomes its image, and
 * each entry's links, text and dates go to newItem.
 */
package app.feed.parser.xml;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.w3c.dom.Element;

import java.net.URL;
import java.util.List;

/** Atom 1.0: feed > entry, enclosures as link rel="enclosure". */
public class AtomParser extends FeedParser {
    private static final String NS = "http://www.w3.org/2005/Atom";

    public AtomParser(ApplicationContext context) {
        super(context);
    }

    @Override
    protected boolean read(Element root, Feed feed, URL base, List<FeedItem> items) {
        // Both the element name and the Atom namespace must match, so an RSS or unnamespaced feed
        // returns false and parse reports Failed.
        if (!"feed".equals(root.getLocalName()) || !NS.equals(root.getNamespaceURI())) return false;
        String logo = text(root, NS, "logo");
        // The logo wins over the icon; resolve makes either absolute against the document URL, or
        // null when both are absent.
        feed.setImageLink(resolve(base, logo != null ? logo : text(root, NS, "icon")));
        for (Element e : children(root, NS, "entry")) {
            String link = null, enclosure = null, type = null;
            for (Element l : children(e, NS, "link")) {
                // getAttribute gives an empty string for a missing rel, so the isEmpty test treats
                // a link with no rel as the entry's page link.
                String rel = l.getAttribute("rel");
                if (rel.equals("enclosure")) {
                    // When an entry has several links of one kind, the last one read wins.
                    enclosure = l.getAttribute("href");
                    type = l.getAttribute("type");
                } else if (rel.isEmpty() || rel.equals("alternate")) {
                    link = l.getAttribute("href");
                }
            }
            // summary is preferred over content as the html for the snippet and image search, and
            // published over updated as the date.
            String summary = text(e, NS, "summary");
            String published = text(e, NS, "published");
            items.add(newItem(e, base, text(e, NS, "title"), link, text(e, NS, "id"),
                    summary != null ? summary : text(e, NS, "content"),
                    published != null ? published : text(e, NS, "updated"), enclosure, type));
        }
        return true;
    }
}
