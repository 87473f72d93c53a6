package org.zenrilix.notices;

/**
 * Identity of a notice: the source it came from and its id within that source. Used as a map key,
 * so equality covers both fields.
 */
public final class NoticeKey {
    /**
     * Prefix of ids made by portalId(); the portal parser reads the id back after these three
     * characters.
     */
    private static final String ID_PREFIX = "id:";

    public final String source;
    public final String stableId;

    private NoticeKey(String source, String stableId) {
        this.source = requireText(source, "source");
        this.stableId = requireText(stableId, "stableId");
    }

    /**
     * Rebuilds a key from stored columns, keeping both values as they are.
     */
    public static NoticeKey stored(String source, String stableId) {
        return new NoticeKey(source, stableId);
    }

    /**
     * Makes the key of an item whose source gives it the id, such as a portal news id or a feed
     * guid.
     */
    public static NoticeKey portalId(String source, String id) {
        return new NoticeKey(source, ID_PREFIX + requireText(id, "id"));
    }

    /**
     * Returns the value unchanged; a null or blank value is refused.
     */
    public static String requireText(String value, String name) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException("Missing " + name);
        }
        return value;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof NoticeKey)) return false;
        NoticeKey key = (NoticeKey) other;
        return source.equals(key.source) && stableId.equals(key.stableId);
    }

    @Override
    public int hashCode() {
        return 31 * source.hashCode() + stableId.hashCode();
    }
}
