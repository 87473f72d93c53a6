package org.zenrilix.config;

/** The preset school, Beijing University of Posts and Telecommunications. */
public final class BuptPreset {
    private static final String DOMAIN = "bupt.edu.cn";

    private BuptPreset() {
    }

    /** The preset's addresses: its portal is served over HTTP, its login page over HTTPS. */
    public static CampusSite.Profile profile() {
        return CampusSite.create(DOMAIN, "https://vpn." + DOMAIN, "http://my.bupt.edu.cn/xs_index.jsp",
                "https://auth.bupt.edu.cn/authserver/login");
    }

    /** Whether the profile is the preset school's site. */
    public static boolean matches(CampusSite.Profile profile) {
        return profile != null && profile.configured && DOMAIN.equals(profile.domain);
    }
}
