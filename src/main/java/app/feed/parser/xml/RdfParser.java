/*
 * Reads an RSS 1.0 document into the feed and the item list. It returns false, adding nothing,
 * when the root is not RDF in the RDF namespace. Otherwise it sets the feed's image link and
 * appends one item per item element.
 */
package app.feed.parser.xml;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.w3c.dom.Element;

import java.net.URL;
import java.util.List;

/** RSS 1.0 (RDF): rdf:RDF > item beside the channel, dates in dc:date. */
public class RdfParser extends FeedParser {
    private static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    private static final String RSS = "http://purl.org/rss/1.0/";

    public RdfParser(ApplicationContext context) {
        super(context);
    }

    @Override
    protected boolean read(Element root, Feed feed, URL base, List<FeedItem> items) {
        // Both the local name and the namespace must match, so a root named RDF in another
        // namespace is refused.
        if (!"RDF".equals(root.getLocalName()) || !RDF.equals(root.getNamespaceURI())) return false;
        // The image is looked up under the root itself, beside the items, in the RSS 1.0
        // namespace.
        feed.setImageLink(resolve(base, text(child(root, RSS, "image"), RSS, "url")));
        for (Element e : children(root, RSS, "item")) {
            // The rdf:about attribute goes where RssParser passes guid; no enclosure is read, so
            // the last two arguments are null.
            items.add(newItem(e, base, text(e, RSS, "title"), text(e, RSS, "link"), e.getAttributeNS(RDF, "about"),
                    text(e, RSS, "description"), text(e, ANY, "date"), null, null));
        }
        return true;
    }
}
