/*
 * Turns portal responses into notice data: parseList reads the mobile listing HTML into sorted
 * Summary rows plus a first MoreRequest taken from an inline script, parseMore reads the XML
 * returned for that request and yields the following request through advance, and parseDetail
 * builds a CampusNotice with sanitized body HTML, image URLs and attachments. Every entry point
 * first runs checkResponse on status, final host and path, and body size. Any mismatch in markup,
 * URLs or IDs throws ParseException tagged with a Failure category. A caller fetches
 * MoreRequest.url() and must hand the same request back to parseMore, which requires the response
 * query to equal the request parameters. The class keeps no mutable state.
 */
package org.zenrilix.portal;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zenrilix.config.CampusSite;
import org.zenrilix.notices.CampusNotice;
import org.zenrilix.notices.NoticeKey;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.safety.Safelist;

/**
 * Parser for the portal's mobile notice list and detail pages and their
 * XML pagination responses. It fails closed on any structural drift.
 */
public final class CampusPortalParser {
    /**
     * Namespace passed to NoticeKey.portalId for every key built by identity.
     */
    public static final String SOURCE = "campus:portal:notices";
    /**
     * Checks only the shape; calendar validity is enforced afterwards by the non-lenient formatter
     * in date.
     */
    private static final Pattern DATE = Pattern.compile(
            "^\\d{4}-\\d{2}-\\d{2}$");
    /**
     * Newest first; rows with equal millis fall back to ascending stableId, compared as strings
     * rather than numbers, so the order is deterministic whatever the input order.
     */
    private static final Comparator<Summary> NEWEST =
            (a, b) -> {
                int byDate = Long.compare(b.publishedAtMillis, a.publishedAtMillis);
                return byDate != 0 ? byDate : a.key.stableId.compareTo(b.key.stableId);
            };

    /**
     * REAUTH_REQUIRED covers 401, login redirects and login pages; ACCESS_DENIED covers 403;
     * HTTP_ERROR covers other non-200 codes; INVALID_IDENTITY covers URL and ID problems;
     * UNKNOWN_STRUCTURE covers markup or format drift.
     */
    public enum Failure { REAUTH_REQUIRED, ACCESS_DENIED, HTTP_ERROR,
            UNKNOWN_STRUCTURE, INVALID_IDENTITY }

    /**
     * Checked so callers must handle it; they can branch on failure instead of parsing the
     * message.
     */
    public static final class ParseException extends Exception {
        public final Failure failure;
        ParseException(Failure failure, String message) {
            super(message);
            this.failure = failure;
        }
    }

    /**
     * Holds the key built from the news ID together with the tree ID and the canonical URL rebuilt
     * in identity(String).
     */
    private static final class Identity {
        final NoticeKey key; final String treeId; final String url;
        Identity(String stableId, String treeId, String url) {
            this.key = NoticeKey.portalId(SOURCE, stableId);
            this.treeId = treeId;
            this.url = url;
        }
    }

    public static final class Summary {
        public final NoticeKey key; public final String originalUrl;
        public final String treeId; public final String title;
        public final long publishedAtMillis;
        Summary(Identity identity, String title, long date) {
            this.key = identity.key;
            this.originalUrl = identity.url;
            this.treeId = identity.treeId;
            this.title = title;
            this.publishedAtMillis = date;
        }
    }

    /**
     * Parameters are copied into an unmodifiable LinkedHashMap, so their order, and therefore the
     * order of pairs in url(), stays as discovered.
     */
    public static final class MoreRequest {
        public final String origin;
        public final Map<String, String> parameters;
        MoreRequest(String origin, Map<String, String> source) {
            this.origin = origin;
            this.parameters = Collections.unmodifiableMap(
                    new LinkedHashMap<>(source));
        }

        /**
         * Appends each encoded pair, adding '&' before every pair except the first, which is
         * detected by the builder still ending in '?'.
         */
        public String url() {
            StringBuilder url = new StringBuilder(origin + "/system/resource/getmore.jsp?");
            for (Map.Entry<String, String> property : parameters.entrySet()) {
                if (url.charAt(url.length() - 1) != '?') url.append('&');
                url.append(encode(property.getKey())).append('=')
                        .append(encode(property.getValue()));
            }
            return url.toString();
        }

        /**
         * With count 20 and start 0: 20 rows gives start 20, 19 rows gives null, and 21 rows
         * throws. A full final page therefore leads to one more request, which ends when it
         * returns fewer rows (zero included).
         */
        MoreRequest advance(int returned) throws ParseException {
            int count = Integer.parseInt(parameters.get("count"));
            if (returned < count) return null;
            if (returned > count) {
                throw fail(Failure.UNKNOWN_STRUCTURE,
                        "Pagination returned too many rows");
            }
            // Summed as a long so overflow is caught, e.g. start 2147483600 plus count 100 exceeds
            // Integer.MAX_VALUE and fails.
            long next = Long.parseLong(parameters.get("start")) + count;
            if (next > Integer.MAX_VALUE) {
                throw fail(Failure.UNKNOWN_STRUCTURE, "Pagination offset overflow");
            }
            Map<String, String> copy = new LinkedHashMap<>(parameters);
            copy.put("start", Long.toString(next));
            return new MoreRequest(origin, copy);
        }
    }

    public static final class Page {
        public final List<Summary> notices; public final MoreRequest next;
        Page(List<Summary> notices, MoreRequest next) {
            this.notices = Collections.unmodifiableList(notices);
            this.next = next;
        }
    }

    public static final class Detail {
        public final CampusNotice notice; public final String treeId;
        Detail(CampusNotice notice, String treeId) {
            this.notice = notice; this.treeId = treeId;
        }
    }

    /**
     * Requires the final URL to be the portal's /list.jsp, parses each dated row into a Summary,
     * then derives the pagination request from the same page.
     */
    public Page parseList(String finalUrl, int status, String html)
            throws ParseException {
        Document document = checkedDocument(finalUrl, status, html);
        URI base = portalUri(finalUrl);
        if (!"/list.jsp".equals(base.getPath())) {
            throw fail(Failure.UNKNOWN_STRUCTURE, "Expected mobile notice listing");
        }
        // The tree ID must be present here; discoverMore later requires the script's wbtreeid to
        // equal it.
        String treeId = digits(query(base).get("wbtreeid"));

        Element list = only(document.select(".main ul.am-list"), "notice list");
        List<Summary> summaries = new ArrayList<>();
        for (Element item : list.select("li.am-list-item-dated")) {
            // Rows whose id starts with more_template_ are skipped rather than parsed.
            if (item.id().startsWith("more_template_")) continue;
            Element link = only(item.select("a.am-list-item-hd[href]"), "notice link");
            Identity identity = identity(resolve(base, link.attr("href")));
            // The row id must equal the link's news ID after the first three characters of
            // stableId are dropped; a mismatch is INVALID_IDENTITY.
            if (!digits(item.id()).equals(identity.key.stableId.substring(3))) {
                throw fail(Failure.INVALID_IDENTITY, "List row and URL IDs disagree");
            }
            String title = text(link, "notice title");
            Element dateElement = only(item.select("span.am-list-date"), "notice date");
            summaries.add(new Summary(identity, title, date(dateElement.text())));
        }
        // Zero parsed rows is treated as drift rather than returned as an empty page.
        if (summaries.isEmpty()) {
            throw fail(Failure.UNKNOWN_STRUCTURE,
                    "Empty listing not verified for this portal template");
        }
        // Runs only after every row has parsed; the returned page is deduplicated and sorted by
        // mergeNewest.
        MoreRequest more = discoverMore(document, base, treeId);
        return new Page(mergeNewest(summaries), more);
    }

    public Detail parseDetail(String finalUrl, int status, String html)
            throws ParseException {
        Document document = checkedDocument(finalUrl, status, html);
        // Identity comes from the final URL, so a redirect to anything other than a
        // three-parameter notice URL fails; the canonical URL becomes the notice's URL.
        Identity identity = identity(finalUrl);
        Element form = only(document.select("form[name=_newscontent_fromname]"),
                "notice form");
        Element title = only(document.select(
                "form[name=_newscontent_fromname] > div > h1"), "notice heading");
        // The metadata div must be the heading's next sibling; after non-breaking spaces become
        // spaces and the text is trimmed, its first 10 characters must be a yyyy-MM-dd date.
        Element metaElement = title.nextElementSibling();
        if (metaElement == null || !metaElement.tagName().equals("div")) {
            throw fail(Failure.UNKNOWN_STRUCTURE, "Missing publication metadata");
        }
        String meta = metaElement.text().replace('\u00a0', ' ').trim();
        if (meta.length() < 10) {
            throw fail(Failure.UNKNOWN_STRUCTURE, "Missing publication date");
        }
        long publishedAt = date(meta.substring(0, 10));

        // Cloned so the removals and rewrites below leave the form untouched, because the form is
        // scanned again for attachments.
        Element content = only(form.select("#vsb_content_100 > .v_news_content"),
                "notice body").clone();
        // Emptiness is tested before stripping, so a body holding only images passes.
        if (content.text().trim().isEmpty() && content.select("img[src]").isEmpty()) {
            throw fail(Failure.UNKNOWN_STRUCTURE, "Empty notice body");
        }
        content.select("script,style,iframe,object,embed,form,input,button").remove();

        URI detailUri = portalUri(finalUrl);
        LinkedHashSet<String> imageUrls = new LinkedHashSet<>();
        // Each src is resolved against the detail URL; images rejected by safeResource are
        // removed, and the rest get absolute URLs recorded in first-seen order, each only once.
        for (Element image : content.select("img")) {
            String safe = safeResource(detailUri, image.attr("src"));
            if (safe == null) {
                image.remove();
            } else {
                image.attr("src", safe);
                imageUrls.add(safe);
            }
        }
        // Links rejected by safeResource lose only their href; their text stays.
        for (Element link : content.select("a[href]")) {
            String safe = safeResource(detailUri, link.attr("href"));
            if (safe == null) link.removeAttr("href");
            else link.attr("href", safe);
        }

        List<CampusNotice.Attachment> attachments = new ArrayList<>();
        HashSet<String> attachmentUrls = new HashSet<>();
        // Scans the whole form, not just the body; only portal download.jsp links become
        // attachments, and every other link is skipped.
        for (Element link : form.select("a[href]")) {
            String safe = safeResource(detailUri, link.attr("href"));
            if (safe == null) continue;
            URI resource = URI.create(safe);
            if (CampusSite.allowsPortalUrl(safe)
                    && "/system/_content/download.jsp".equals(resource.getPath())) {
                Map<String, String> parameters = query(resource);
                if (!"news.DownloadAttachUrl".equals(parameters.get("urltype"))) {
                    throw fail(Failure.UNKNOWN_STRUCTURE,
                            "Unexpected attachment link format");
                }
                // Called only to validate; a missing or non-numeric ID throws.
                digits(parameters.get("wbfileid"));
                digits(parameters.get("owner"));
                // Deduplicated by absolute URL, so repeated links to one file yield a single
                // attachment.
                if (attachmentUrls.add(safe)) {
                    attachments.add(new CampusNotice.Attachment(
                            text(link, "attachment name"), safe, ""));
                }
            }
        }

        // Final pass through Safelist.relaxed, with pretty printing off so the body's whitespace
        // is not reformatted.
        String cleanHtml = Jsoup.clean(content.html(), finalUrl, Safelist.relaxed(),
                new Document.OutputSettings().prettyPrint(false));
        CampusNotice notice = new CampusNotice(identity.key, text(title, "notice title"),
                publishedAt, cleanHtml, identity.url, new ArrayList<>(imageUrls),
                attachments);
        return new Detail(notice, identity.treeId);
    }

    public Page parseMore(String finalUrl, int status, String xml,
            MoreRequest request) throws ParseException {
        // Uses checkResponse rather than checkedDocument, so the XML is not searched for
        // login-page markers.
        checkResponse(finalUrl, status, xml);
        URI base = portalUri(finalUrl);
        // The query is compared as a map, so every name and value must match while pair order does
        // not matter.
        if (!"/system/resource/getmore.jsp".equals(base.getPath())
                || !query(base).equals(request.parameters)) {
            throw fail(Failure.UNKNOWN_STRUCTURE,
                    "Pagination response URL differs from request");
        }
        // Rejects DTD and entity declarations, case-insensitively, before any XML parsing takes
        // place.
        if (xml.toUpperCase(Locale.ROOT).contains("<!DOCTYPE")
                || xml.toUpperCase(Locale.ROOT).contains("<!ENTITY")) {
            throw fail(Failure.UNKNOWN_STRUCTURE, "Unexpected XML declarations");
        }
        Document document = Jsoup.parse(xml, finalUrl, Parser.xmlParser());
        // Exactly one root element, named data, is accepted.
        if (document.childrenSize() != 1 || !"data".equals(document.child(0).tagName())) {
            throw fail(Failure.UNKNOWN_STRUCTURE, "Expected pagination XML data root");
        }
        Element data = document.child(0);
        List<Summary> summaries = new ArrayList<>();
        // Item URLs resolve relative to pageurl under the request origin, the path the listing
        // script declared.
        URI detailBase = URI.create(request.origin + request.parameters.get("pageurl"));
        // Every child must be a news element; with no children the page is empty and advance(0)
        // returns null.
        for (Element news : data.children()) {
            if (!news.tagName().equals("news")) {
                throw fail(Failure.UNKNOWN_STRUCTURE, "Unexpected XML record");
            }
            Element urlElement = only(news.select("url"), "page item URL");
            Identity identity = identity(resolve(detailBase, text(urlElement, "page item URL")));
            // Same ID cross-check as in the listing, using the news element's id attribute.
            if (!digits(news.id()).equals(identity.key.stableId.substring(3))) {
                throw fail(Failure.INVALID_IDENTITY, "XML and URL IDs disagree");
            }
            summaries.add(new Summary(identity,
                    text(only(news.select("showTitle"), "page item title"), "title"),
                    date(only(news.select("showDate"), "page item date").text())));
        }
        // advance receives the row count before deduplication, so repeated rows still count toward
        // a full page.
        return new Page(mergeNewest(summaries), request.advance(summaries.size()));
    }

    /**
     * When two summaries share a key, the later one wins; the sort then fixes the final order.
     */
    public static List<Summary> mergeNewest(Collection<Summary> summaries) {
        LinkedHashMap<NoticeKey, Summary> unique = new LinkedHashMap<>();
        for (Summary summary : summaries) unique.put(summary.key, summary);
        ArrayList<Summary> result = new ArrayList<>(unique.values());
        result.sort(NEWEST);
        return result;
    }

    private static Document checkedDocument(String finalUrl, int status, String body)
            throws ParseException {
        checkResponse(finalUrl, status, body);
        Document document = Jsoup.parse(body, finalUrl);
        // A password field or a title containing any listed login keyword means reauthentication,
        // even on HTTP 200.
        if (!document.select("input[type=password]").isEmpty()
                || document.title().matches(
                        ".*(统一身份认证|登录|登陆|Login|Sign in).*")) {
            throw fail(Failure.REAUTH_REQUIRED, "Portal returned an authentication page");
        }
        return document;
    }

    private static void checkResponse(String finalUrl, int status, String body)
            throws ParseException {
        // 401 and 403 are checked before the URL, so they keep their own categories whatever the
        // final URL is.
        if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
            throw fail(Failure.REAUTH_REQUIRED, "Authentication expired");
        }
        if (status == HttpURLConnection.HTTP_FORBIDDEN) {
            throw fail(Failure.ACCESS_DENIED, "Portal denied access");
        }
        URI finalUri;
        try { finalUri = URI.create(finalUrl); }
        catch (RuntimeException error) {
            throw fail(Failure.UNKNOWN_STRUCTURE, "Invalid final response URL");
        }
        // A null or different host, or a lowercased path containing login, passport or /cas/, is
        // treated as an authentication redirect; this precedes the status check, so such a
        // redirect with a non-200 status reports REAUTH_REQUIRED, not HTTP_ERROR.
        if (!CampusSite.portalHost().equalsIgnoreCase(finalUri.getHost())
                || finalUri.getPath() != null
                && finalUri.getPath().toLowerCase(Locale.ROOT)
                        .matches(".*(login|passport|/cas/).*")) {
            throw fail(Failure.REAUTH_REQUIRED,
                    "Portal redirected to authentication or another origin");
        }
        if (status != HttpURLConnection.HTTP_OK) {
            throw fail(Failure.HTTP_ERROR, "Unexpected HTTP status: " + status);
        }
        // Also applies CampusSite.allowsPortalUrl, failing with INVALID_IDENTITY.
        portalUri(finalUrl);
        // The limit counts characters, not bytes.
        if (body == null || body.length() > 5_000_000) {
            throw fail(Failure.UNKNOWN_STRUCTURE, "Missing or oversized response body");
        }
    }

    /**
     * Accepts only /xntz_content.jsp with exactly three parameters: urltype, plus numeric wbnewsid
     * and wbtreeid.
     */
    private static Identity identity(String url) throws ParseException {
        URI uri = portalUri(url);
        if (!"/xntz_content.jsp".equals(uri.getPath())) {
            throw fail(Failure.INVALID_IDENTITY, "Not a known campus notice URL");
        }
        Map<String, String> parameters = query(uri);
        if (parameters.size() != 3
                || !"news.NewsContentUrl".equals(parameters.get("urltype"))) {
            throw fail(Failure.INVALID_IDENTITY, "Unexpected notice URL parameters");
        }
        String newsId = digits(parameters.get("wbnewsid"));
        String treeId = digits(parameters.get("wbtreeid"));
        // Rebuilt with a fixed parameter order, the lowercased scheme and the configured host, so
        // differently ordered or cased URLs map to one canonical URL.
        String canonical = origin(uri) + "/xntz_content.jsp?urltype="
                + "news.NewsContentUrl&wbtreeid=" + treeId + "&wbnewsid=" + newsId;
        return new Identity(newsId, treeId, canonical);
    }

    /**
     * Both a URI syntax error and rejection by allowsPortalUrl end as INVALID_IDENTITY.
     */
    private static URI portalUri(String value) throws ParseException {
        try {
            URI uri = URI.create(value);
            if (!CampusSite.allowsPortalUrl(value)) {
                throw new IllegalArgumentException();
            }
            return uri;
        } catch (RuntimeException error) {
            throw fail(Failure.INVALID_IDENTITY, "URL is not the expected portal origin");
        }
    }

    private static String origin(URI uri) {
        return uri.getScheme().toLowerCase(Locale.ROOT) + "://" + CampusSite.portalHost();
    }

    /**
     * Trims, resolves against base and normalizes dot segments; any runtime error becomes
     * UNKNOWN_STRUCTURE.
     */
    private static String resolve(URI base, String relative) throws ParseException {
        try { return base.resolve(relative.trim()).normalize().toString(); }
        catch (RuntimeException error) {
            throw fail(Failure.UNKNOWN_STRUCTURE, "Invalid relative URL");
        }
    }

    /**
     * Returns null for blank input, unresolvable values, URIs with no host or with user info, and
     * schemes other than http or https, so mailto or javascript values are dropped. The host
     * itself is not restricted.
     */
    private static String safeResource(URI base, String value) {
        if (value == null || value.trim().isEmpty()) return null;
        try {
            URI uri = base.resolve(value.trim()).normalize();
            if (uri.getHost() != null && uri.getRawUserInfo() == null
                    && ("http".equalsIgnoreCase(uri.getScheme())
                        || "https".equalsIgnoreCase(uri.getScheme()))) {
                return uri.toString();
            }
        } catch (RuntimeException ignored) {
        }
        return null;
    }

    /**
     * Splitting with limit -1 keeps empty segments, so a trailing '&' yields an empty pair that
     * throws. Names need at least one character, values may be empty, both are UTF-8 decoded, and
     * a repeated name throws.
     */
    private static Map<String, String> query(URI uri) throws ParseException {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        if (uri.getRawQuery() == null) return result;
        try {
            for (String pair : uri.getRawQuery().split("&", -1)) {
                int equals = pair.indexOf('=');
                if (equals < 1) throw new IllegalArgumentException();
                String name = URLDecoder.decode(pair.substring(0, equals), "UTF-8");
                String value = URLDecoder.decode(pair.substring(equals + 1), "UTF-8");
                if (result.put(name, value) != null) throw new IllegalArgumentException();
            }
        } catch (Exception error) {
            throw fail(Failure.INVALID_IDENTITY, "Malformed or duplicate URL parameter");
        }
        return result;
    }

    /**
     * Requires a positive decimal with no leading zero and at most 19 digits, so "0" and "007" are
     * rejected.
     */
    private static String digits(String value) throws ParseException {
        if (value == null || !value.matches("[1-9][0-9]{0,18}")) {
            throw fail(Failure.INVALID_IDENTITY, "Missing or malformed portal numeric ID");
        }
        return value;
    }

    /**
     * Returns midnight Asia/Shanghai time for the given day.
     */
    private static long date(String value) throws ParseException {
        value = value.trim();
        if (!DATE.matcher(value).matches()) {
            throw fail(Failure.UNKNOWN_STRUCTURE, "Missing or invalid publication date");
        }
        // A new formatter per call, since SimpleDateFormat is not thread-safe; non-lenient parsing
        // rejects a February 30th instead of rolling it into March.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        format.setLenient(false);
        try { return format.parse(value).getTime(); }
        catch (java.text.ParseException error) {
            throw fail(Failure.UNKNOWN_STRUCTURE, "Invalid calendar date");
        }
    }

    /**
     * Exactly one match is required; none or several both fail.
     */
    private static Element only(List<Element> matches, String name) throws ParseException {
        if (matches.size() != 1) {
            throw fail(Failure.UNKNOWN_STRUCTURE,
                    "Missing or ambiguous " + name);
        }
        return matches.get(0);
    }

    /**
     * Trimmed text must be non-empty.
     */
    private static String text(Element element, String name) throws ParseException {
        String result = element.text().trim();
        if (result.isEmpty()) {
            throw fail(Failure.UNKNOWN_STRUCTURE, "Missing " + name);
        }
        return result;
    }

    /**
     * UTF-8 support is required on every Java platform, so the catch is not expected to run.
     */
    private static String encode(String value) {
        try { return URLEncoder.encode(value, "UTF-8"); }
        catch (UnsupportedEncodingException error) { throw new AssertionError(error); }
    }

    /**
     * Extracts the getmore.jsp parameters from the single inline script containing a $.get call to
     * that endpoint, then validates their set and values.
     */
    private static MoreRequest discoverMore(Document document, URI base, String treeId)
            throws ParseException {
        String script = null;
        for (Element candidate : document.select("script:not([src])")) {
            if (candidate.data().contains("/system/resource/getmore.jsp")) {
                if (script != null) {
                    throw fail(Failure.UNKNOWN_STRUCTURE,
                            "Ambiguous pagination scripts");
                }
                script = candidate.data();
            }
        }
        if (script == null) throw fail(Failure.UNKNOWN_STRUCTURE,
                "Pagination definition missing");
        // Captures the object literal passed to $.get up to the first closing brace.
        Matcher endpoint = Pattern.compile(
                "\\$\\.get\\(\\s*['\"]/system/resource/getmore\\.jsp['\"]"
                        + "\\s*,\\s*\\{([^}]+)\\}", Pattern.DOTALL).matcher(script);
        if (!endpoint.find()) {
            throw fail(Failure.UNKNOWN_STRUCTURE, "Pagination definition changed");
        }
        Map<String, String> parameters = new LinkedHashMap<>();
        // Each comma-separated declaration must be a name followed by a quoted string or a bare
        // token.
        for (String declaration : endpoint.group(1).split(",")) {
            Matcher property = Pattern.compile(
                    "\\s*([A-Za-z][A-Za-z0-9]*)\\s*:\\s*(?:'([^']*)'|\"([^\"]*)\"|([A-Za-z_0-9]+))\\s*")
                    .matcher(declaration);
            if (!property.matches()) {
                throw fail(Failure.UNKNOWN_STRUCTURE,
                        "Unsupported pagination property");
            }
            String key = property.group(1);
            String value = property.group(2) != null ? property.group(2)
                    : property.group(3) != null ? property.group(3) : property.group(4);
            // count and start may name variables; e.g. start: pageStart resolves through "var
            // pageStart = 0;" in the same script to "0".
            if (key.equals("count") || key.equals("start")) {
                if (!value.matches("[0-9]+")) {
                    Matcher variable = Pattern.compile("\\bvar\\s+"
                            + Pattern.quote(value) + "\\s*=\\s*([0-9]+)\\s*;")
                            .matcher(script);
                    if (!variable.find()) {
                        throw fail(Failure.UNKNOWN_STRUCTURE,
                                "Pagination offset definition missing");
                    }
                    value = variable.group(1);
                }
            }
            if (parameters.put(key, value) != null) {
                throw fail(Failure.UNKNOWN_STRUCTURE,
                        "Duplicate pagination property");
            }
        }
        // The key set must match exactly; any extra or missing property fails.
        Set<String> expected = new HashSet<>(Arrays.asList(
                "count", "start", "wbtreeid", "wbviewid", "owner", "dbname", "tf",
                "titlelen", "summarylen", "newsshowtype", "hastitlepic", "mode",
                "ellipsismode", "pageurl"));
        if (!parameters.keySet().equals(expected)
                || !treeId.equals(parameters.get("wbtreeid"))
                || !"vsb".equals(parameters.get("dbname"))
                || !parameters.get("pageurl").matches("/[A-Za-z0-9_./-]+\\.jsp")) {
            throw fail(Failure.UNKNOWN_STRUCTURE, "Pagination source changed");
        }
        // Validation only; the values stay as strings in the map.
        digits(parameters.get("wbviewid"));
        digits(parameters.get("owner"));
        // count must lie in 1..100 and start must be at least 0; an int overflow in parseInt fails
        // the same way.
        try {
            int count = Integer.parseInt(parameters.get("count"));
            int start = Integer.parseInt(parameters.get("start"));
            if (count < 1 || count > 100 || start < 0) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException error) {
            throw fail(Failure.UNKNOWN_STRUCTURE, "Invalid pagination bounds");
        }
        return new MoreRequest(origin(base), parameters);
    }

    /**
     * Returns rather than throws, so call sites write "throw fail(...)" and the compiler sees the
     * throw.
     */
    private static ParseException fail(Failure failure, String message) {
        return new ParseException(failure, message);
    }

}
