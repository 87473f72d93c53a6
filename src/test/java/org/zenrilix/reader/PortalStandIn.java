package org.zenrilix.reader;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.zenrilix.auth.StandInSiteImport;
import org.zenrilix.config.CampusSite;
import org.zenrilix.standin.CampusPortalServer;

/**
 * Starts the portal stand-in on loopback, imports its site JSON as the campus configuration, and
 * stops it afterwards. Also plays the WebView's part of a portal sign-in, which Robolectric can't.
 */
public final class PortalStandIn extends ExternalResource {
    static final Path DATA = Paths.get("stubs", "portal");
    static final String ACCOUNT = "2026000001";
    static final String PASSWORD = "campus-pass-1";
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private CampusPortalServer server;
    private CampusSite.Profile previous;

    @Override protected void before() throws Throwable {
        server = CampusPortalServer.start(DATA);
        previous = CampusSite.current();
        StandInSiteImport.install(RuntimeEnvironment.getApplication(), Files.readAllBytes(DATA.resolve("campus-site.json")));
    }

    @Override protected void after() {
        worker.shutdownNow();
        server.stop();
        // The site and the route cache are process-wide: later tests in this JVM start from the state before.
        if (previous.configured) CampusSite.install(previous); else CampusSite.clear();
        PortalAccess.invalidate();
        PortalLoginLaunch.clear();
    }

    /** Selects the portal account as LoginActivity does; returns its reader profile. */
    String selectAccount(String account) {
        boolean[] done = new boolean[1];
        PortalAccess.selectAccount(RuntimeEnvironment.getApplication(), account, () -> done[0] = true);
        idleUntil(() -> done[0]);
        return PortalAccess.currentProfile();
    }

    /** Runs work off the main thread while the main looper keeps running, as the app's workers need. */
    <T> T onWorker(Callable<T> work) throws Exception {
        Future<T> result = worker.submit(work);
        idleUntil(result::isDone);
        return result.get();
    }

    static void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The browser's part of a CAS sign-in: opens the login page, posts its form and follows the
     * redirects back to the portal, keeping cookies in the WebView cookie store. Returns the last URL.
     */
    static String browserSignIn(String loginUrl, String account, String password) throws Exception {
        CookieManager cookies = CookieManager.getInstance();
        Element form = Jsoup.parse(get(loginUrl), loginUrl).selectFirst("form#casLoginForm");
        StringBuilder body = new StringBuilder();
        for (Element input : form.select("input[name]")) {
            String value = "username".equals(input.attr("name")) ? account
                    : "password".equals(input.attr("name")) ? password : input.attr("value");
            body.append(body.length() == 0 ? "" : "&").append(input.attr("name")).append('=')
                    .append(java.net.URLEncoder.encode(value, "UTF-8"));
        }
        String url = form.absUrl("action");
        String post = body.toString();
        for (int hop = 0; hop < 5; hop++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            String cookie = cookies.getCookie(url);
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            if (post != null) {
                connection.setDoOutput(true);
                connection.getOutputStream().write(post.getBytes(StandardCharsets.UTF_8));
                post = null;
            }
            int status = connection.getResponseCode();
            for (java.util.Map.Entry<String, java.util.List<String>> header : connection.getHeaderFields().entrySet()) {
                if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                    for (String set : header.getValue()) cookies.setCookie(url, set);
                }
            }
            if (status != 302) return url;
            url = new URL(new URL(url), connection.getHeaderField("Location")).toString();
        }
        throw new AssertionError("too many redirects");
    }

    /**
     * Robolectric's WebView has no provider, so its client-certificate clearing never calls back;
     * this one does, on the main thread, as the system's WebView would.
     */
    @Implements(WebView.class)
    public static class WebViewProvider extends ShadowWebView {
        @Implementation
        protected static void clearClientCertPreferences(Runnable onCleared) {
            if (onCleared != null) new Handler(Looper.getMainLooper()).post(onCleared);
        }
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
