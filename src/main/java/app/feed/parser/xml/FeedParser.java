/*
 * Fetches a feed's bytes, skips work when their MD5 matches the feed's stored hash, then parses
 * them into a namespace-aware DOM and hands the root to the subclass's read. read fills a list
 * through newItem, which resolves links, parses dates and picks up to three thumbnails and a
 * snippet. The static child, children and text helpers look only at direct children. Only a
 * Success replaces the feed's items and hash, and every exception along the way is logged and
 * turned into Failed rather than thrown.
 */
package app.feed.parser.xml;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import app.core.util.ErrorLogger;

/**
 * Reads a feed's document from its link (a relative link is read against the content base URL)
 * and makes items of it. Each subclass reads one format; a document of another format is Failed,
 * and a document equal to the one the feed's last successful parse read is NoChange.
 */
public abstract class FeedParser {
    /** Any namespace, for the extension elements (media:, itunes:, dc:, content:). */
    protected static final String ANY = "*";
    /**
     * Tried in order: RFC 822 with and without the weekday, ISO 8601 with and without fractional
     * seconds, then a bare date.
     */
    private static final String[] DATE_FORMATS = {"EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd"};
    /**
     * Captures the src of each img tag in either quote style, case-insensitively, so images inside
     * item html become thumbnails.
     */
    private static final Pattern IMG_SRC = Pattern.compile("<img[^>]+src=[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    protected final ApplicationContext context;

    protected FeedParser(ApplicationContext context) {
        this.context = context;
    }

    public ParseResult parse(Feed feed) {
        try {
            // An absolute feed link replaces the base entirely; only a relative one is joined to
            // the content base URL.
            URL url = new URL(new URL(context.settings.getContentBaseUrl()), feed.getLink());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = url.openStream()) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end, ending the loop; the whole document is kept in
                // memory so it can be hashed before parsing.
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
            byte[] data = out.toByteArray();
            String hash = md5(data);
            // On NoChange the feed's items and hash stay untouched.
            if (hash.equals(feed.getContentHash())) return new ParseResult(ParseResult.Status.NoChange, feed);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Without namespace awareness getLocalName and getNamespaceURI return null, and every
            // name check in the parsers would miss.
            factory.setNamespaceAware(true);
            Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(data)).getDocumentElement();
            List<FeedItem> items = new ArrayList<FeedItem>();
            if (!read(root, feed, url, items)) return new ParseResult(ParseResult.Status.Failed, feed);
            feed.setFeedItems(items);
            // The hash is stored only after read succeeded, so a document that failed is fetched
            // and parsed again next time.
            feed.setContentHash(hash);
            return new ParseResult(ParseResult.Status.Success, feed);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return new ParseResult(ParseResult.Status.Failed, feed);
        }
    }

    /** Adds the document's items and sets the feed's image; false when the document is not of this format. */
    protected abstract boolean read(Element root, Feed feed, URL base, List<FeedItem> items);

    /** An item of the format's fields; thumbnails (up to 3), snippet and duration come from its element and text. */
    protected FeedItem newItem(Element element, URL base, String title, String link, String guid, String html,
                               String date, String enclosureUrl, String enclosureType) {
        FeedItem item = new FeedItem();
        item.setTitle(title);
        item.setLink(resolve(base, link));
        // An empty guid is stored as null, the same as a missing one.
        item.setGuid(guid == null || guid.isEmpty() ? null : guid);
        item.setPubDate(parseDate(date));
        // Keeps first-seen order and drops duplicates, so an image named both in a media element
        // and in the html counts once; media elements come first, then an image enclosure, then
        // img tags.
        Set<String> images = new LinkedHashSet<String>();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) continue;
            Element e = (Element) n;
            // && binds before ||: a child needs a url attribute and is either a thumbnail or a
            // content element marked as an image by medium or by an image/ type.
            if (e.hasAttribute("url") && ("thumbnail".equals(e.getLocalName()) || "content".equals(e.getLocalName())
                    && ("image".equals(e.getAttribute("medium")) || e.getAttribute("type").startsWith("image/")))) {
                images.add(resolve(base, e.getAttribute("url")));
            } else if ("duration".equals(e.getLocalName())) {
                // Any direct child named duration, in any namespace, sets the duration; a later
                // one overwrites an earlier one.
                item.setEnclosureDuration(parseDuration(e.getTextContent().trim()));
            }
        }
        if (enclosureUrl != null && !enclosureUrl.isEmpty()) {
            // An image enclosure becomes a thumbnail candidate instead of a playable enclosure.
            if (enclosureType != null && enclosureType.startsWith("image/")) {
                images.add(resolve(base, enclosureUrl));
            } else {
                item.setEnclosureLink(resolve(base, enclosureUrl));
                // A missing or empty type defaults to audio/mpeg.
                item.setEnclosureType(enclosureType == null || enclosureType.isEmpty() ? "audio/mpeg" : enclosureType);
            }
        }
        if (html != null) {
            for (Matcher m = IMG_SRC.matcher(html); m.find(); ) images.add(resolve(base, m.group(1)));
            // Tags become spaces and whitespace runs one space: "<p>Hi <b>there</b></p>" gives "Hi
            // there".
            String text = html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
            // Cut at 300 characters without regard to word boundaries.
            item.setSnippet(text.length() > 300 ? text.substring(0, 300) : text);
        }
        List<String> thumbnails = new ArrayList<String>(images);
        // The three slots fill in order; with fewer candidates the later slots stay unset.
        if (thumbnails.size() > 0) item.setThumbnail(thumbnails.get(0));
        if (thumbnails.size() > 1) item.setThumbnail1(thumbnails.get(1));
        if (thumbnails.size() > 2) item.setThumbnail2(thumbnails.get(2));
        return item;
    }

    /** The first child element of that namespace (null: none, ANY: any) and local name; null for a null parent. */
    protected static Element child(Element parent, String ns, String name) {
        List<Element> found = children(parent, ns, name);
        return found.isEmpty() ? null : found.get(0);
    }

    protected static List<Element> children(Element parent, String ns, String name) {
        List<Element> found = new ArrayList<Element>();
        // A null parent gives an empty list, so child and text return null for a missing parent
        // instead of failing.
        if (parent == null) return found;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            // ns null matches only elements without a namespace, while ANY matches any namespace
            // including none.
            if (n instanceof Element && name.equals(n.getLocalName()) && (ANY.equals(ns)
                    || (ns == null ? n.getNamespaceURI() == null : ns.equals(n.getNamespaceURI())))) {
                found.add((Element) n);
            }
        }
        return found;
    }

    protected static String text(Element parent, String ns, String name) {
        Element e = child(parent, ns, name);
        // The trimmed text of the whole element, nested elements' text included.
        return e == null ? null : e.getTextContent().trim();
    }

    protected static String resolve(URL base, String link) {
        // Null or empty links give null, so an item without a link gets none set.
        if (link == null || link.isEmpty()) return null;
        try {
            return new URL(base, link).toString();
        } catch (Exception ex) {
            // A link that cannot be made into a URL is returned as given rather than dropped.
            return link;
        }
    }

    /** RFC 822 (RSS) or ISO 8601 (Atom, RDF) dates; null when neither. */
    static Date parseDate(String date) {
        if (date == null) return null;
        for (String format : DATE_FORMATS) {
            // parse with a ParsePosition returns null instead of throwing, so the next format is
            // tried; only a matching prefix is needed, so trailing text is ignored.
            Date parsed = new SimpleDateFormat(format, Locale.US).parse(date, new ParsePosition(0));
            if (parsed != null) return parsed;
        }
        return null;
    }

    /** "h:mm:ss", "m:ss" or seconds, as seconds; null when unreadable. */
    static Integer parseDuration(String duration) {
        int seconds = 0;
        try {
            // Each part multiplies what came before by 60: "1:02:05" gives (1×60+2)×60+5 = 3725
            // and "90" gives 90; an empty or non-numeric part gives null.
            for (String part : duration.split(":")) seconds = seconds * 60 + Integer.parseInt(part);
        } catch (NumberFormatException ex) {
            return null;
        }
        return seconds;
    }

    private static String md5(byte[] data) {
        try {
            // Sign 1 makes the digest a positive number, and %032x restores the leading zeros
            // BigInteger drops, so every hash is 32 hex digits.
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
