/*
 * Downloads a URL into memory with manual redirects, a byte cap and repeated cancellation checks.
 * Each hop is re-validated through MediaSafety and opened via PortalAccess. In campus-only mode a
 * RequestGuard ties the request to the starting profile and PortalAccess revision. Cookies are
 * read from and written back to the WebView CookieManager. Response.text then picks a charset to
 * decode the bytes.
 */
package org.zenrilix.reader;

import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zenrilix.auth.CampusConfiguration;
import org.zenrilix.config.CampusSite;

final class ReaderHttp {
    static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 12) AppleWebKit/537.36 Chrome/120.0.0.0 Mobile Safari/537.36";
    static Response get(String url, int maxBytes, boolean campusOnly) throws IOException { return get(url, maxBytes, campusOnly, () -> false); }
    static Response get(String url, int maxBytes, boolean campusOnly, BooleanSupplier cancelled) throws IOException {
        // There are at most six connections (hops 0 to 5), and a redirect on the last one ends in
        // "Too many redirects". Redirect statuses without a Location, or leaving campus in campus
        // mode, are returned unfollowed with an empty body. An HTTPS-to-HTTP hop throws
        // HTTPS_DOWNGRADE. A Content-Length above maxBytes fails before reading, and the running
        // total is checked on each 8 KB chunk. Status 400 and above reads the error stream.
        String owner = campusOnly ? MediaActions.activeProfile() : ""; RequestGuard guard = new RequestGuard(owner, campusOnly, Thread.currentThread(), cancelled); guard.check(); URL current = checked(url, campusOnly);
        // Redirects are followed manually so every hop is validated again.
        for (int hop=0;hop<=5;hop++) { guard.check(); current = checked(current.toString(), campusOnly); HttpURLConnection connection = PortalAccess.openConnection(current); try { connection.setConnectTimeout(15000); connection.setReadTimeout(20000); connection.setInstanceFollowRedirects(false); connection.setRequestProperty("User-Agent", USER_AGENT); connection.setRequestProperty("Accept-Encoding", "identity"); if (campusOnly) { guard.check(); connection.setUseCaches(false); connection.setRequestProperty("Cache-Control", "no-cache"); String cookie = CookieManager.getInstance().getCookie(current.toString()); if (cookie != null && !cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie); } int status = connection.getResponseCode(); guard.check(); if (campusOnly) { for (Map.Entry<String, List<String>> headers : connection.getHeaderFields().entrySet()) if ("set-cookie".equalsIgnoreCase(headers.getKey())) for (String setCookie : headers.getValue()) persistCookie(guard, current.toString(), setCookie); } String mime = connection.getContentType(); if (mime == null) mime = ""; if (status == 301 || status == 302 || status == 303 || status == 307 || status == 308) { String location = connection.getHeaderField("Location"); if (location == null) return new Response(current.toString(), status, mime, new byte[0]); URL target = new URL(current, location); if ("https".equals(current.getProtocol()) && !"https".equals(target.getProtocol())) throw new MediaSafety.Rejected("HTTPS_DOWNGRADE"); if (campusOnly && !isCampus(target.toString())) return new Response(target.toString(), status, mime, new byte[0]); current = checked(target.toString(), campusOnly); continue; } String length = connection.getHeaderField("Content-Length"); if (length != null) try { if (Long.parseLong(length) > maxBytes) throw new IOException("Response exceeds size limit"); } catch (NumberFormatException ignored) {} InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream(); if (stream == null) return new Response(current.toString(), status, mime, new byte[0]); try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) { byte[] buffer = new byte[8192]; int read; int total = 0; while ((read = input.read(buffer)) != -1) { guard.check(); total += read; if (total > maxBytes) throw new IOException("Response exceeds size limit"); output.write(buffer,0,read); } guard.check(); return new Response(current.toString(), status, mime, output.toByteArray()); } } finally { connection.disconnect(); }
        } throw new IOException("Too many redirects");
    }
    /**
     * Fails with ACCOUNT_CHANGED when campus configuration is gone or the owner lacks the
     * "campus:" prefix or is no longer current. It fails with CAMPUS_OFFLINE when the portal is
     * not ready.
     */
    private static void requireCampusSession(String owner) throws IOException { if (!CampusConfiguration.isConfigured()) throw new MediaSafety.Rejected("ACCOUNT_CHANGED"); if (!owner.startsWith("campus:") || !MediaActions.currentProfile(owner)) throw new MediaSafety.Rejected("ACCOUNT_CHANGED"); if (!PortalAccess.isReady()) throw new MediaSafety.Rejected("CAMPUS_OFFLINE"); }
    static void persistCookie(RequestGuard guard, String url, String cookie) throws IOException {
        // This is refused on the main thread, since the caller then waits on a latch that only a
        // main-looper task releases.
        if (Looper.myLooper() == Looper.getMainLooper()) throw new IOException("Cookie update requires worker thread"); CountDownLatch done = new CountDownLatch(1); AtomicReference<IOException> failure = new AtomicReference<>();
        // A guard failure or setCookie exception is recorded and releases the latch, so the worker
        // rethrows instead of waiting for the timeout.
        new Handler(Looper.getMainLooper()).post(() -> { try { guard.check(); CookieManager.getInstance().setCookie(url, cookie, ignored -> done.countDown()); } catch (Exception error) { failure.set(new IOException("Cookie update unavailable")); done.countDown(); } });
        // On interruption the interrupt flag is restored before failing.
        try { if (!done.await(5, TimeUnit.SECONDS)) throw new IOException("Cookie update timed out"); } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); throw new IOException("Cookie update cancelled"); }
        // The guard is checked again because the session may have changed during the wait.
        if (failure.get() != null) throw failure.get(); guard.check(); CookieManager.getInstance().flush();
    }
    static boolean isCampus(String url) { return CampusSite.allowsPortalUrl(url); }
    static URL checked(String url, boolean requireCampus) throws IOException { return MediaSafety.checked(url, requireCampus); }
    /**
     * Snapshots the PortalAccess revision at construction. check throws "Request cancelled" on
     * thread interrupt or the cancel supplier, and in campus mode also on any revision change,
     * before re-validating the session.
     */
    static final class RequestGuard { private final String owner; private final boolean campus; private final Thread thread; private final BooleanSupplier cancelled; private final long revision = PortalAccess.revision(); RequestGuard(String owner, boolean campus, Thread thread, BooleanSupplier cancelled) { this.owner = owner; this.campus = campus; this.thread = thread; this.cancelled = cancelled; } void check() throws IOException { if (thread.isInterrupted() || cancelled.getAsBoolean()) throw new IOException("Request cancelled"); if (campus) { if (revision != PortalAccess.revision()) throw new IOException("Request cancelled"); requireCampusSession(owner); } } }
    static final class Response {
        final String url; final int status; final String mime; final byte[] bytes; Response(String url,int status,String mime,byte[] bytes){this.url=url;this.status=status;this.mime=mime;this.bytes=bytes;}
        /**
         * The Content-Type charset wins. Otherwise up to 2048 bytes, decoded as ISO-8859-1 so each
         * byte maps to one char, are scanned for a charset declaration, defaulting to UTF-8. An
         * unsupported name also falls back to UTF-8.
         */
        String text(){Matcher m=Pattern.compile("charset=([A-Za-z0-9_-]+)", Pattern.CASE_INSENSITIVE).matcher(mime);String charset=m.find()?m.group(1):null;if(charset==null){String probe=new String(bytes,0,Math.min(2048,bytes.length),Charset.forName("ISO-8859-1"));Matcher meta=Pattern.compile("charset\\s*=\\s*['\"]?([A-Za-z0-9_-]+)", Pattern.CASE_INSENSITIVE).matcher(probe);charset=meta.find()?meta.group(1):"UTF-8";}try{return new String(bytes,Charset.forName(charset));}catch(Exception ignored){return new String(bytes,Charset.forName("UTF-8"));}}
    }
}
