package org.zenrilix.auth;

/** Campus account IDs (学工号) as the app stores them and as the VPN receives them. */
public final class CampusAccount {
    private CampusAccount() {
    }

    /**
     * The trimmed ID; "" for a blank one. Letters, digits and . _ - @ only, otherwise an
     * IllegalArgumentException.
     */
    public static String profileId(String raw) {
        String id = raw == null ? "" : raw.trim();
        if (!id.isEmpty() && !id.matches("[A-Za-z0-9._@-]+")) {
            throw new IllegalArgumentException("学工号格式无效");
        }
        return id;
    }

    /** The user name sent to the VPN: the profile ID itself. */
    public static String sdkUsername(String profileId) {
        if (profileId == null || profileId.isEmpty()) throw new IllegalArgumentException("学工号为空");
        return profileId;
    }
}
