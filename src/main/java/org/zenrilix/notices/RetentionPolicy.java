/*
 * Bundles limits on cached entry count, body bytes and read retention in milliseconds, validated
 * once at construction.
 */
package org.zenrilix.notices;

public final class RetentionPolicy {
    /**
     * Allows 300 entries, 20 × 1024 × 1024 = 20,971,520 bytes and 86,400,000 ms, which is one day.
     */
    public static final RetentionPolicy DEFAULT = new RetentionPolicy(
            300, 20L * 1024L * 1024L, 24L * 60L * 60L * 1000L);

    public final int maxCachedEntries;
    public final long maxBodyBytes;
    public final long readRetentionMillis;

    public RetentionPolicy(int maxCachedEntries, long maxBodyBytes) {
        this(maxCachedEntries,
                maxBodyBytes,
                24L * 60L * 60L * 1000L);
    }

    public RetentionPolicy(int maxCachedEntries,
            long maxBodyBytes,
            long readRetentionMillis) {
        // Zero is accepted for every limit, and readRetentionMillis may go as low as -1; anything
        // lower throws.
        if (maxCachedEntries < 0
                || maxBodyBytes < 0
                || readRetentionMillis < -1L) {
            throw new IllegalArgumentException("Invalid retention policy");
        }
        this.maxCachedEntries = maxCachedEntries;
        this.maxBodyBytes = maxBodyBytes;
        this.readRetentionMillis = readRetentionMillis;
    }
}
