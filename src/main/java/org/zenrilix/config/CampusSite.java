package org.zenrilix.config;

import java.net.IDN;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/** The installed campus site: the addresses that campus connections and portal pages are held to. */
public final class CampusSite {
    /** Query keys that would carry a password, a code or a login ticket. */
    private static final String[] SECRET_KEYS = {"pass", "pwd", "ticket", "token", "code", "session", "captcha"};

    /** One school's addresses, normalized; an unconfigured profile has only empty fields. */
    public static final class Profile {
        public final String domain;
        public final String vpnUrl;
        public final String portalListUrl;
        public final String loginUrl;
        /** Changes whenever any address changes; keys the per-site stores. */
        public final String scopeId;
        public final boolean configured;

        private Profile(String domain, String vpnUrl, String portalListUrl, String loginUrl,
                        String scopeId, boolean configured) {
            this.domain = domain;
            this.vpnUrl = vpnUrl;
            this.portalListUrl = portalListUrl;
            this.loginUrl = loginUrl;
            this.scopeId = scopeId;
            this.configured = configured;
        }
    }

    private static final Profile NONE = new Profile("", "", "", "", "", false);
    private static volatile Profile current = NONE;

    private CampusSite() {
    }

    /**
     * Checks and normalizes a site by the rules the configuration screen states; the message of
     * the IllegalArgumentException says which rule failed.
     */
    public static Profile create(String domain, String vpnUrl, String portalListUrl, String loginUrl) {
        String host = domain == null ? "" : domain.trim().toLowerCase(Locale.ROOT);
        if (host.isEmpty()) throw new IllegalArgumentException("请填写校园认证域");
        try {
            host = IDN.toASCII(host);
        } catch (IllegalArgumentException invalid) {
            throw new IllegalArgumentException("认证域格式不正确");
        }
        if (!host.matches("[a-z0-9-]+(\\.[a-z0-9-]+)+")) {
            throw new IllegalArgumentException("认证域只填写域名，不含 https:// 或路径");
        }
        URI vpn = address(vpnUrl, "VPN 入口");
        if (!"https".equals(vpn.getScheme())) throw new IllegalArgumentException("VPN 入口必须使用 HTTPS");
        URI list = address(portalListUrl, "门户通知列表地址");
        if (!inDomain(list.getHost(), host)) {
            throw new IllegalArgumentException("通知列表应属于认证域或其子域");
        }
        String login = "";
        if (loginUrl != null && !loginUrl.trim().isEmpty()) {
            URI uri = address(loginUrl, "门户登录地址");
            if (!("https".equals(uri.getScheme()) && inDomain(uri.getHost(), host))
                    && !("http".equals(uri.getScheme()) && uri.getHost().equals(list.getHost()))) {
                throw new IllegalArgumentException("门户登录须使用域内 HTTPS，或与通知列表同主机的 HTTP");
            }
            login = uri.toString();
        }
        String scope = sha256(host + "\n" + vpn + "\n" + list + "\n" + login);
        return new Profile(host, vpn.toString(), list.toString(), login, scope, true);
    }

    public static void install(Profile profile) {
        if (profile == null || !profile.configured) throw new IllegalArgumentException("请检查校园配置");
        current = profile;
    }

    public static void clear() { current = NONE; }

    /** The installed profile, or an unconfigured one. */
    public static Profile current() { return current; }

    public static boolean isConfigured() { return current.configured; }

    public static Profile requireConfigured() {
        Profile profile = current;
        if (!profile.configured) throw new IllegalStateException("尚未完成校园配置");
        return profile;
    }

    /** The installed scope, or "" when no site is installed. */
    public static String scopeId() { return current.scopeId; }

    public static String vpnUrl() { return requireConfigured().vpnUrl; }

    public static String portalListUrl() { return requireConfigured().portalListUrl; }

    /** The portal login address, "" when the site gives none. */
    public static String loginUrl() { return requireConfigured().loginUrl; }

    /** The host of the notice list, "" when no site is installed. */
    public static String portalHost() {
        Profile profile = current;
        return profile.configured ? URI.create(profile.portalListUrl).getHost() : "";
    }

    /** Whether the address is http(s) on the portal host, on a standard port, without user info. */
    public static boolean allowsPortalUrl(String url) {
        URI uri = parse(url);
        return uri != null && isConfigured() && uri.getHost().equalsIgnoreCase(portalHost());
    }

    /** Whether the address is HTTPS within the domain, or HTTP on the portal host. */
    public static boolean allowsLoginUrl(String url) {
        URI uri = parse(url);
        if (uri == null || !isConfigured()) return false;
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        return "https".equalsIgnoreCase(uri.getScheme()) ? inDomain(host, current.domain)
                : host.equals(portalHost().toLowerCase(Locale.ROOT));
    }

    /** The address as http(s) with a host, no user info and a standard port; null otherwise. */
    private static URI parse(String url) {
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            int port = uri.getPort();
            boolean standard = port == -1 || (scheme.equals("http") && port == 80)
                    || (scheme.equals("https") && port == 443);
            return (scheme.equals("http") || scheme.equals("https")) && uri.getHost() != null
                    && uri.getRawUserInfo() == null && standard ? uri : null;
        } catch (URISyntaxException | RuntimeException invalid) {
            return null;
        }
    }

    /** Trims and normalizes an address: lower-case scheme and host, the default port left out. */
    private static URI address(String raw, String label) {
        URI uri = parse(raw == null ? "" : raw.trim());
        if (uri == null) {
            throw new IllegalArgumentException(label + "须为使用标准端口的 http(s) 地址，且不含账号");
        }
        if (uri.getRawFragment() != null || hasSecret(uri.getRawQuery())) {
            throw new IllegalArgumentException(label + "不能包含密码、验证码或登录票据");
        }
        try {
            return new URI(uri.getScheme().toLowerCase(Locale.ROOT), null,
                    uri.getHost().toLowerCase(Locale.ROOT), -1,
                    uri.getPath(), uri.getQuery(), null);
        } catch (URISyntaxException invalid) {
            throw new IllegalArgumentException(label + "格式不正确");
        }
    }

    private static boolean hasSecret(String query) {
        if (query == null) return false;
        for (String pair : query.toLowerCase(Locale.ROOT).split("&")) {
            String key = pair.split("=", 2)[0];
            for (String secret : SECRET_KEYS) {
                if (key.contains(secret)) return true;
            }
        }
        return false;
    }

    private static boolean inDomain(String host, String domain) {
        return host.equals(domain) || host.endsWith("." + domain);
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException missing) {
            throw new IllegalStateException(missing);
        }
    }
}
