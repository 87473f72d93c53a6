package org.zenrilix.notices;

/**
 * Counts over the notice cache: all rows, rows with a cached body, and the bytes those bodies use.
 */
public final class CacheStats {
    public final long totalEntries;
    public final long cachedBodies;
    public final long bodyBytes;

    CacheStats(long totalEntries, long cachedBodies, long bodyBytes) {
        this.totalEntries = totalEntries;
        this.cachedBodies = cachedBodies;
        this.bodyBytes = bodyBytes;
    }
}
