package org.zenrilix.reader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zenrilix.config.CampusSite;
import org.zenrilix.notices.SummaryInput;

/**
 * Checks shared by campus requests and media downloads: reader profile ids, allowed URLs and
 * redirects, bounded copies, and the names and types that a response declares.
 */
final class MediaSafety {
    private MediaSafety() {}

    /** A refused request or file; the message is the diagnostic code shown to the user. */
    static final class Rejected extends IOException {
        final String code;

        Rejected(String code) {
            super(code);
            this.code = code;
        }
    }

    /** "" for no account, otherwise "campus:" and the SHA-256 of the account in lowercase hex. */
    static String readerProfile(String account) {
        if (account == null || account.trim().isEmpty()) return "";
        return "campus:" + SummaryInput.hash(account.trim());
    }

    /**
     * Only http(s) URLs with a host and no user info pass. A campus request must stay on the
     * configured portal.
     */
    static URL checked(String url, boolean requireCampus) throws IOException {
        URI uri;
        try {
            uri = URI.create(url);
        } catch (RuntimeException invalid) {
            throw new Rejected("INVALID_URL");
        }
        if (uri.getHost() == null || uri.getRawUserInfo() != null
                || !"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme()))
            throw new Rejected("INVALID_URL");
        if (requireCampus && !CampusSite.allowsPortalUrl(url)) throw new Rejected("ORIGIN_CHANGED");
        return uri.toURL();
    }

    /** The next hop of a redirect, resolved against the current one; https never falls back to http. */
    static URL redirect(URL first, URL current, String location, boolean campus) throws IOException {
        URL target;
        try {
            target = new URL(current, location.trim());
        } catch (IOException invalid) {
            throw new Rejected("INVALID_REDIRECT");
        }
        if (("https".equals(first.getProtocol()) || "https".equals(current.getProtocol()))
                && !"https".equals(target.getProtocol()))
            throw new Rejected("HTTPS_DOWNGRADE");
        return checked(target.toString(), campus);
    }

    /**
     * Copies at most max bytes. A declared length above max, a longer stream, or a stream
     * shorter than a declared length is refused.
     */
    static long copyBounded(InputStream in, OutputStream out, long max, long declared) throws IOException {
        if (declared > max) throw new Rejected("SIZE_LIMIT");
        byte[] buffer = new byte[8192];
        long total = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            total += read;
            if (total > max) throw new Rejected("SIZE_LIMIT");
            out.write(buffer, 0, read);
        }
        if (declared >= 0 && total < declared) throw new Rejected("TRUNCATED");
        return total;
    }

    static String failureCode(Exception failure) {
        if (failure instanceof Rejected) return ((Rejected) failure).code;
        if (failure instanceof SocketTimeoutException) return "TIMEOUT";
        if (failure instanceof UnknownHostException) return "DNS";
        if (failure instanceof ConnectException) return "CONNECT";
        return "FAILED";
    }

    /**
     * The name from Content-Disposition (filename* before filename), without folders or control
     * characters; the fallback, or "附件", when none is usable.
     */
    static String filename(String contentDisposition, String fallback) {
        String name = null;
        if (contentDisposition != null) {
            Matcher extended = Pattern.compile("filename\\*\\s*=\\s*(?:UTF-8|utf-8)''([^;]+)").matcher(contentDisposition);
            Matcher plain = Pattern.compile("filename\\s*=\\s*(\"([^\"]*)\"|[^;]+)").matcher(contentDisposition);
            try {
                if (extended.find()) name = URLDecoder.decode(extended.group(1).trim().replace("+", "%2B"), "UTF-8");
            } catch (Exception ignored) {
            }
            if (name == null && plain.find())
                name = plain.group(2) != null ? plain.group(2) : plain.group(1).trim();
        }
        name = clean(name);
        if (name.isEmpty()) name = clean(fallback);
        return name.isEmpty() ? "附件" : name;
    }

    private static String clean(String name) {
        if (name == null) return "";
        name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        name = name.replaceAll("[\\p{Cntrl}:*?\"<>|]", "_").trim();
        while (name.startsWith(".")) name = name.substring(1);
        return name.length() > 120 ? name.substring(0, 120) : name;
    }

    /** The lowercase type without parameters; the fallback's when absent, else application/octet-stream. */
    static String mime(String contentType, String fallback) {
        for (String candidate : new String[] {contentType, fallback}) {
            if (candidate == null) continue;
            String type = candidate.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
            if (type.matches("[a-z0-9][a-z0-9.+-]*/[a-z0-9][a-z0-9.+-]*")) return type;
        }
        return "application/octet-stream";
    }

    /** True for an HTML type or a body that starts like a web page, such as a login page served instead of a file. */
    static boolean looksHtml(String mime, byte[] leading) {
        if ("text/html".equals(mime) || "application/xhtml+xml".equals(mime)) return true;
        String start = new String(leading, StandardCharsets.ISO_8859_1).replace("\uFEFF", "")
                .replaceFirst("^[\\s\\u00ef\\u00bb\\u00bf]+", "").toLowerCase(Locale.ROOT);
        return start.startsWith("<!doctype html") || start.startsWith("<html") || start.startsWith("<head")
                || start.startsWith("<body") || start.startsWith("<script") || start.startsWith("<form")
                || start.startsWith("<meta") || start.startsWith("<title");
    }
}
