/*
 * Works out how the reader reaches the campus portal, and records which account the portal session
 * belongs to. probe runs on a worker thread. It accepts a ready VPN first. Otherwise it fetches
 * the portal list page anonymously over the default route, and on an I/O failure it tries one
 * other Wi-Fi network. The result is published to the shared volatile fields only if no newer
 * probe, invalidation or site switch happened in the meantime. isReady, routeLabel and
 * openConnection read those fields, and selectAccount wipes WebView state before it stores a new
 * profile for the current site scope.
 */
package org.zenrilix.reader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLException;

import org.zenrilix.auth.CampusAccount;
import org.zenrilix.auth.CampusApplication;
import org.zenrilix.config.BuptPreset;
import org.zenrilix.config.CampusSite;

public final class PortalAccess {
    public enum Route { UNKNOWN, DIRECT, VPN, UNAVAILABLE }
    /**
     * Held while the chosen profile is written and notifications are cleared, so both steps happen
     * under one lock that other holders share.
     */
    public static final Object ACCOUNT_LOCK = new Object();

    private static Context context() {
        return CampusApplication.context();
    }

    /**
     * Last published probe outcome; isReady only trusts DIRECT here, because VPN readiness is
     * asked live from the auth layer instead.
     */
    private static volatile Route route = Route.UNKNOWN;
    /**
     * elapsedRealtime of the last published probe, reset to 0 by invalidate.
     */
    private static volatile long checkedAt;
    /**
     * User-facing reason set by the latest probe attempt; probeAnonymous writes it even when probe
     * later discards the route.
     */
    private static volatile String problem = "";
    /**
     * Site scope id that the published route belongs to; a different current scope makes isReady
     * reject the cached route.
     */
    private static volatile String scope = "";
    /**
     * The other Wi-Fi network that reached the portal when the default route could not; null means
     * default routing.
     */
    private static volatile Network selectedNetwork;
    /**
     * Active network at probe time; if the active network changes afterwards, isReady invalidates
     * the cached route.
     */
    private static volatile Network observedNetwork;
    /**
     * Incremented by invalidate and by selectAccount; a probe that started under an older value
     * publishes nothing.
     */
    private static final AtomicLong revision = new AtomicLong();
    /**
     * Each probe takes the next number, and only the newest may publish.
     */
    private static final AtomicLong probeSequence = new AtomicLong();
    /**
     * Each account selection takes the next number, and callbacks from an older selection stop
     * once a newer one begins.
     */
    private static final AtomicLong accountSequence = new AtomicLong();

    private PortalAccess() { }

    /**
     * Returns the profile saved for the current site scope, then falls back to the auth profile
     * id; gives "" when context is null, the site is unconfigured, or the fallback throws.
     */
    public static String account(Context context) {
        if (context == null || !CampusSite.isConfigured()) return "";
        String saved = context.getSharedPreferences("portal-account", Context.MODE_PRIVATE).getString("account:" + CampusSite.scopeId(), "");
        if (!saved.isEmpty()) return saved;
        try { return CampusApplication.auth().getProfileId(); } catch (RuntimeException ignored) { return ""; }
    }
    public static String currentProfile(Context context) { return MediaSafety.readerProfile(account(context)); }
    public static String currentProfile() { return currentProfile(context()); }
    public static String account() { return account(context()); }
    public static String loginUrl() {
        if (BuptPreset.matches(CampusSite.requireConfigured()))
            return "https://auth.bupt.edu.cn/authserver/login?service=http%3A%2F%2Fmy.bupt.edu.cn%3A80%2Fsystem%2Fresource%2Fcode%2Fauth%2Fclogin.jsp%3Fowner%3D1664271694";
        return CampusSite.loginUrl();
    }
    public static String noticeListUrl() {
        String url = CampusSite.portalListUrl();
        URI uri = URI.create(url);
        if (BuptPreset.matches(CampusSite.requireConfigured()) && "/xs_index.jsp".equals(uri.getPath())) {
            return uri.resolve("/list.jsp?urltype=tree.TreeTempUrl&wbtreeid=1154").toString();
        }
        return url;
    }
    public static long revision() { return revision.get(); }
    /**
     * Shares the class lock with probe's publish block; the zeroed route and timestamp keep
     * isReady false until the next probe, and the revision bump makes any probe already in flight
     * drop its result.
     */
    public static synchronized void invalidate() {
        route = Route.UNKNOWN; checkedAt = 0; selectedNetwork = null; revision.incrementAndGet();
    }
    public static String problem() { return problem; }
    /**
     * True when the platform reports any network, reachable or not; any runtime failure, including
     * a null context, yields false.
     */
    public static boolean hasNetwork(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return manager != null && manager.getAllNetworks().length > 0;
        } catch (RuntimeException ignored) { return false; }
    }
    /**
     * Checks the app's own VPN first, then a fresh direct route; that route is labelled as an
     * existing VPN when the active network itself has VPN transport.
     */
    public static String routeLabel(Context context) {
        if (vpnReady()) return "VPN 通道";
        if (isReady(context)) {
            try {
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkCapabilities caps = manager == null ? null : manager.getNetworkCapabilities(active(context));
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return "现有 VPN 通道";
            } catch (RuntimeException ignored) { }
            return "门户直连";
        }
        return route == Route.UNAVAILABLE ? "暂不可达" : "正在检查连接";
    }
    private static boolean vpnReady() {
        try { return CampusApplication.auth().isAccessReady(); } catch (RuntimeException ignored) { return false; }
    }
    private static Network active(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return manager == null ? null : manager.getActiveNetwork();
        } catch (RuntimeException ignored) { return null; }
    }
    /**
     * A ready VPN wins. Otherwise only a DIRECT route for the current scope, on the same active
     * network and under five minutes old, counts. A network change clears everything so the next
     * probe starts over.
     */
    public static boolean isReady(Context context) {
        if (context == null || !CampusSite.isConfigured()) return false;
        if (vpnReady()) return true;
        if (route != Route.DIRECT || !scope.equals(CampusSite.scopeId())) return false;
        if (!Objects.equals(active(context), observedNetwork)) {
            invalidate();
            return false;
        }
        // e.g. checkedAt 1_000_000 stays fresh up to 1_299_999 and is stale from 1_300_000.
        return SystemClock.elapsedRealtime() - checkedAt < 300_000L;
    }

    interface ProbeConnectionFactory {
        HttpURLConnection open(URL url) throws IOException;
    }

    public static boolean isReady() { return isReady(context()); }
    public static void selectAccount(Context context, String requestedProfile) {
        selectAccount(context, requestedProfile, () -> { });
    }

    /**
     * Must run on the main thread. A profile over 128 characters is rejected, and an unchanged
     * profile runs success at once without clearing anything. Otherwise the session and login
     * launch state are cleared, then cookies, web storage, HTTP auth credentials and client
     * certificate choices are removed asynchronously before the profile is stored. A newer
     * selection or a site switch stops each callback, and success never runs for a stale
     * selection.
     */
    public static void selectAccount(Context context, String requestedProfile, Runnable success) {
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException("Account selection requires main thread");
        String profile = CampusAccount.profileId(requestedProfile);
        if (profile.length() > 128)
            throw new IllegalArgumentException("学工号过长");
        if (profile.equals(account(context))) { success.run(); return; }
        long sequence = accountSequence.incrementAndGet();
        String epoch = CampusSite.scopeId();
        new ReaderPreferences(context).clearPortalSession();
        // Bumped under the class lock, so a probe can't publish between its check and this change;
        // any probe in flight is discarded.
        synchronized (PortalAccess.class) { revision.incrementAndGet(); }
        PortalLoginLaunch.clear();
        CookieManager.getInstance().removeAllCookies(removed -> {
            if (sequence != accountSequence.get() || !epoch.equals(CampusSite.scopeId())) return;
            CookieManager.getInstance().flush();
            WebStorage.getInstance().deleteAllData();
            WebViewDatabase.getInstance(context).clearHttpAuthUsernamePassword();
            WebView.clearClientCertPreferences(() -> {
                if (sequence != accountSequence.get() || !epoch.equals(CampusSite.scopeId())) return;
                synchronized (ACCOUNT_LOCK) {
                    // Rechecked while holding the lock, so a newer selection that started during
                    // the previous asynchronous step cannot be overwritten by this older profile.
                    if (sequence != accountSequence.get() || !epoch.equals(CampusSite.scopeId())) return;
                    context.getSharedPreferences("portal-account", Context.MODE_PRIVATE).edit()
                            .putString("account:" + CampusSite.scopeId(), profile).apply();
                    ReaderNotifications.clearAll(context);
                }
                // Runs outside the lock and only after the profile was written.
                success.run();
            });
        });
    }

    /**
     * Must run off the main thread because it does network I/O; it returns UNKNOWN when its result
     * became stale. The VPN shortcut sets route without the staleness check and leaves checkedAt
     * unchanged.
     */
    public static Route probe(Context context) {
        if (Looper.myLooper() == Looper.getMainLooper())
            throw new IllegalStateException("Reachability requires worker thread");
        long requestId = probeSequence.incrementAndGet();
        long startedRevision = revision.get();
        String startedScope = CampusSite.scopeId();
        if (vpnReady()) {
            route = Route.VPN;
            problem = "";
            return route;
        }
        Network active = active(context);
        Route result = probeNetwork(null);
        Network selection = null;
        // Only an I/O failure on the default route leads to the fallback; SSL, status or page
        // failures return UNKNOWN and are not retried elsewhere.
        if (result == Route.UNAVAILABLE) {
            try {
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (manager != null) for (Network network : manager.getAllNetworks()) {
                    NetworkCapabilities caps = manager.getNetworkCapabilities(network);
                    if (caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) continue;
                    if (network.equals(active)) continue;
                    Route candidate = probeNetwork(network);
                    if (candidate != Route.UNAVAILABLE) { result = candidate; selection = network; }
                    // Stops after the first Wi-Fi network other than the active one, whether or
                    // not it reached the portal; a network is remembered only on success.
                    break;
                }
            } catch (RuntimeException ignored) { }
        }
        // Checked and published under invalidate's lock, so an invalidation cannot fall in between.
        synchronized (PortalAccess.class) {
            // e.g. a probe that starts at revision 5 and then sees invalidate raise it to 6
            // returns UNKNOWN and leaves the fields untouched.
            if (requestId != probeSequence.get() || startedRevision != revision.get() || !startedScope.equals(CampusSite.scopeId())) return Route.UNKNOWN;
            scope = startedScope;
            route = result;
            selectedNetwork = selection;
            observedNetwork = active;
            checkedAt = SystemClock.elapsedRealtime();
        }
        return result;
    }

    private static Route probeNetwork(Network network) {
        return probeAnonymous(url -> (HttpURLConnection)
                                        (network == null ? url.openConnection() : network.openConnection(url)));
    }

    /**
     * Follows at most four requests with a private cookie jar under a 12-second total deadline.
     * DIRECT means a 401/403, a redirect to the known login page, or a 200 page with recognised
     * markers. UNAVAILABLE comes only from non-SSL I/O errors, and everything else returns
     * UNKNOWN.
     */
    static Route probeAnonymous(ProbeConnectionFactory factory) {
        URL url;
        try { url = new URL(CampusSite.portalListUrl()); } catch (Exception failed) {
            problem = "配置地址不可用";
            return Route.UNKNOWN;
        }
        // Fresh in-memory jar per probe, so no WebView or earlier cookies are sent;
        // ACCEPT_ORIGINAL_SERVER keeps only cookies whose domain matches the host that set them.
        java.net.CookieManager cookies = new java.net.CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        long deadline = SystemClock.elapsedRealtime() + 12_000;
        try {
            for (int redirect = 0; redirect < 4; redirect++) {
                // The timeout is caught as an IOException below, so an expired deadline reports
                // UNAVAILABLE.
                if (SystemClock.elapsedRealtime() >= deadline) throw new SocketTimeoutException();
                if (Thread.currentThread().isInterrupted()) return Route.UNKNOWN;
                if (!CampusSite.allowsPortalUrl(url.toString())) {
                    problem = "门户返回未知认证地址";
                    return Route.UNKNOWN;
                }
                URI uri = URI.create(url.toString());
                HttpURLConnection connection = factory.open(url);
                try {
                    connection.setConnectTimeout(4500);
                    connection.setReadTimeout(4500);
                    // Redirects are handled by hand, so each hop is checked against the allowed
                    // portal URLs and gets the cookies collected so far.
                    connection.setInstanceFollowRedirects(false);
                    connection.setUseCaches(false);
                    connection.setRequestProperty("User-Agent", ReaderHttp.USER_AGENT);
                    Map<String, List<String>> stored = cookies.get(uri, Collections.emptyMap());
                    for (Map.Entry<String, List<String>> cookie : stored.entrySet())
                        if ("Cookie".equalsIgnoreCase(cookie.getKey()) && !cookie.getValue().isEmpty())
                            connection.setRequestProperty("Cookie", TextUtils.join("; ", cookie.getValue()));
                    int code = connection.getResponseCode();
                    // Cookies are stored before the status is checked, so a redirect hop carries
                    // those it just received.
                    cookies.put(uri, connection.getHeaderFields());
                    if (code >= 500) { problem = "门户服务暂时异常"; return Route.UNKNOWN; }
                    if (code == 401 || code == 403) { problem = "门户需要登录或访问权限"; return Route.DIRECT; }
                    if (code >= 300 && code < 400) {
                        String next = connection.getHeaderField("Location");
                        if (next == null) { problem = "门户返回未知跳转"; return Route.UNKNOWN; }
                        url = new URL(url, next);
                        if (!CampusSite.allowsPortalUrl(url.toString())) {
                            if (isKnownLogin(url.toString())) { problem = ""; return Route.DIRECT; }
                            problem = "门户返回未知认证地址";
                            return Route.UNKNOWN;
                        }
                        continue;
                    }
                    if (code != 200) { problem = "门户服务返回异常状态"; return Route.UNKNOWN; }
                    // Only the first 32 KiB are scanned, so a marker past that point is not seen;
                    // the deadline and interrupt are checked after each read.
                    byte[] body = new byte[32768];
                    int used = 0;
                    try (InputStream stream = connection.getInputStream()) {
                        while (used < body.length) {
                            int read = stream.read(body, used, body.length - used);
                            if (read <= 0) break;
                            used += read;
                            if (Thread.currentThread().isInterrupted() || SystemClock.elapsedRealtime() >= deadline)
                                throw new SocketTimeoutException();
                        }
                    }
                    String text = new String(body, 0, used, StandardCharsets.UTF_8);
                    if (text.contains("wbnewsid") || text.contains("wbtreeid") || text.contains("authserver/login")
                            || text.contains("casLoginForm") || text.contains("loginForm")) {
                        problem = "";
                        return Route.DIRECT;
                    }
                    problem = "返回页面尚未识别，请稍后重试";
                    return Route.UNKNOWN;
                } finally {
                    connection.disconnect();
                }
            }
            problem = "认证跳转过多";
            return Route.UNKNOWN;
        } catch (SSLException sslFailed) { problem = "门户证书校验失败"; return Route.UNKNOWN; }
        catch (IOException failed) { problem = "当前网络无法直连门户"; return Route.UNAVAILABLE; }
    }

    /**
     * Accepts only an allowed HTTPS login URL without user info or fragment whose host and path
     * match the preset or configured login; the query is ignored, and any runtime failure gives
     * false.
     */
    static boolean isKnownLogin(String rawUrl) {
        try {
            URI uri = URI.create(rawUrl);
            if (!CampusSite.allowsLoginUrl(rawUrl) || !"https".equalsIgnoreCase(uri.getScheme())
                    || uri.getUserInfo() != null || uri.getFragment() != null) return false;
            if (BuptPreset.matches(CampusSite.requireConfigured()))
                return "auth.bupt.edu.cn".equalsIgnoreCase(uri.getHost()) && "/authserver/login".equals(uri.getPath());
            URI configured = URI.create(CampusSite.loginUrl());
            return uri.getHost().equalsIgnoreCase(configured.getHost()) && Objects.equals(uri.getPath(), configured.getPath());
        } catch (RuntimeException ignored) { return false; }
    }

    /**
     * Portal URLs use the selected Wi-Fi network only while the published route is DIRECT;
     * everything else goes over default routing.
     */
    static HttpURLConnection openConnection(URL url) throws IOException {
        Network network = selectedNetwork;
        return (HttpURLConnection) (network != null && route == Route.DIRECT
                && CampusSite.allowsPortalUrl(url.toString())
                ? network.openConnection(url) : url.openConnection());
    }
}
