/*
 * Turns the text of an RSS or Atom feed into a titled list of notices. parse rejects bodies with
 * DTD or entity declarations, picks the channel element, and walks its item or entry children. It
 * resolves each item's link, id, title, body HTML, images and date through the private helpers.
 * Items keep document order in a map keyed by NoticeKey, so a repeated id yields one notice. The
 * source id that every key shares is the SHA-256 hex of the feed URL from source.
 */
package org.zenrilix.reader;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.zenrilix.notices.CampusNotice;
import org.zenrilix.notices.NoticeKey;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.safety.Safelist;

final class RssParser {
    /**
     * Result of parse: the feed title, or the feed URL's host when the feed has none, plus the
     * notices in document order.
     */
    static final class Feed {
        final String title;
        final List<CampusNotice> items;

        Feed(String title, List<CampusNotice> items) {
            this.title = title;
            this.items = items;
        }
    }

    /**
     * Gives every notice from one feed URL the same source id, e.g. "rss:" followed by 64 hex
     * characters; a different URL string gives a different id.
     */
    static String source(String url) {
        return "rss:" + digest(url);
    }

    static String digest(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (byte current : bytes) {
                // Masking with 0xff makes each byte print as two lowercase hex digits, so byte -1
                // becomes "ff" rather than a sign-extended value.
                out.append(String.format(Locale.ROOT, "%02x", current & 0xff));
            }
            return out.toString();
        } catch (Exception caught) {
            // Checked exceptions from the digest lookup are rethrown unchecked so callers need no
            // throws clause.
            throw new IllegalStateException(caught);
        }
    }

    static Feed parse(String feedUrl, String baseUrl, String body) throws Exception {
        // Feeds carrying DTD or entity declarations are refused outright.
        if (body.toUpperCase(Locale.ROOT).contains("<!DOCTYPE")
                || body.toUpperCase(Locale.ROOT).contains("<!ENTITY")) {
            throw new IllegalArgumentException("Unsupported feed declarations");
        }
        // The first element child of the parsed document is taken as the feed root; a body with no
        // elements ends as "Empty feed".
        Element root = Jsoup.parse(body, baseUrl, Parser.xmlParser()).children().first();
        if (root == null) throw new IllegalArgumentException("Empty feed");
        boolean atom = "feed".equals(root.normalName());
        // For RSS, selectFirst searches below the root, and the root must also be named rss or the
        // feed is refused.
        Element channel = atom ? root : root.selectFirst("channel");
        if (channel == null || (!atom && !"rss".equals(root.normalName()))) {
            throw new IllegalArgumentException("Not an RSS or Atom feed");
        }
        String title = childText(channel, "title");
        if (title.isEmpty()) title = new URI(feedUrl).getHost();
        // A LinkedHashMap keeps first-seen order; a later item with the same key replaces the
        // notice but keeps the earlier position.
        LinkedHashMap<NoticeKey, CampusNotice> out = new LinkedHashMap<>();
        for (Element item : channel.children()) {
            if (!(atom ? "entry" : "item").equals(item.normalName())) continue;
            // Counted before the item is processed and over distinct keys only, so at most 300
            // notices come out; skipped items do not count.
            if (out.size() >= 300) break;
            String link = "";
            if (atom) {
                for (Element child : item.children()) {
                    // Only the first link with no rel or with rel="alternate" is used; links with
                    // other rel values are passed over.
                    if ("link".equals(child.normalName()) && (!child.hasAttr("rel")
                            || "alternate".equals(child.attr("rel")))) {
                        link = child.attr("href");
                        break;
                    }
                }
            } else {
                link = childText(item, "link");
            }
            String url = absolute(baseUrl, link);
            String externalId = childText(item, atom ? "id" : "guid");
            if (externalId.isEmpty()) externalId = url;
            // The id falls back to the link, and an item with no usable http or https link is
            // dropped even when it has its own id.
            if (externalId.isEmpty() || url.isEmpty()) continue;
            String itemTitle = childText(item, "title");
            if (itemTitle.isEmpty()) continue;
            String content = childContent(item, atom ? "content" : "content:encoded");
            // Full content (Atom content, RSS content:encoded) is preferred; the summary or
            // description is used only when that is empty.
            if (content.isEmpty()) content = childContent(item, atom ? "summary" : "description");
            Element fragment = Jsoup.parseBodyFragment(content, url).body();
            List<String> images = new ArrayList<>();
            for (Element image : fragment.select("img")) {
                // Image sources are resolved against the item URL. Any that cannot become an
                // absolute http(s) URL with a host are removed, and the rest are listed once each
                // in order.
                String src = absolute(url, image.attr("src"));
                if (!src.isEmpty()) {
                    image.attr("src", src);
                    if (!images.contains(src)) images.add(src);
                } else {
                    image.remove();
                }
            }
            for (Element anchor : fragment.select("a[href]")) {
                String href = absolute(url, anchor.attr("href"));
                if (href.isEmpty()) anchor.removeAttr("href");
                else anchor.attr("href", href);
            }
            // Sanitizes with jsoup's relaxed safelist after links were made absolute; prettyPrint
            // is off so the original whitespace is not reformatted.
            String safe = Jsoup.clean(
                    fragment.html(),
                    url,
                    Safelist.relaxed(),
                    new Document.OutputSettings().prettyPrint(false)
            );
            // A body that cleans to nothing is replaced by a short placeholder paragraph, so a
            // stored notice is never left with an empty body.
            if (safe.trim().isEmpty()) safe = "<p>订阅未提供正文，请打开原文。</p>";
            String date = childText(item, atom ? "published" : "pubDate");
            // Atom falls back from published to updated; RSS has only pubDate, and anything
            // unparseable becomes 0 through date.
            if (date.isEmpty() && atom) date = childText(item, "updated");
            NoticeKey key = NoticeKey.portalId(source(feedUrl), externalId);
            out.put(key, new CampusNotice(key, itemTitle, date(date), safe, url, images,
                    Collections.emptyList()));
        }
        return new Feed(title, new ArrayList<>(out.values()));
    }

    /**
     * Checks direct children only, comparing tag names exactly, so a prefixed name such as
     * content:encoded must match with its prefix; it returns the first match's trimmed text, or ""
     * when none exists.
     */
    private static String childText(Element parent, String name) {
        for (Element child : parent.children()) {
            if (name.equals(child.tagName())) return child.text().trim();
        }
        return "";
    }

    private static String childContent(Element parent, String name) {
        for (Element child : parent.children()) {
            if (name.equals(child.tagName())) {
                // type="xhtml" content keeps its inner markup; other content is taken as text,
                // which for escaped HTML gives the markup string that is later parsed as a
                // fragment.
                return "xhtml".equals(child.attr("type")) ? child.html() : child.text();
            }
        }
        return "";
    }

    private static String absolute(String base, String value) {
        if (value == null || value.trim().isEmpty()) return "";
        try {
            URI resolved = new URI(base).resolve(value.trim());
            if (resolved.getHost() == null || resolved.getUserInfo() != null) return "";
            String scheme = resolved.getScheme();
            return "https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)
                    ? resolved.toString() : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Tries an ISO instant ending in Z, then an ISO date-time with offset, then the RFC 1123 form
     * used by RSS pubDate; if all three fail, including on "", it yields 0.
     */
    private static long date(String value) {
        try {
            return Instant.parse(value).toEpochMilli();
        } catch (Exception ignored) {
        }
        try {
            return OffsetDateTime.parse(value).toInstant().toEpochMilli();
        } catch (Exception ignored) {
        }
        try {
            return ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME)
                    .toInstant().toEpochMilli();
        } catch (Exception ignored) {
            return 0;
        }
    }
}
