/*
 * Holds a summary result as JSON text, keyed by a content hash and a config hash, with the
 * millisecond time it was generated.
 */
package org.zenrilix.notices;

public final class SummaryRecord {
    public final String contentHash;
    public final String configHash;
    public final String resultJson;
    public final long generatedAtMillis;

    public SummaryRecord(String contentHash,
            String configHash,
            String resultJson,
            long generatedAtMillis) {
        this.contentHash = contentHash;
        this.configHash = configHash;
        this.resultJson = resultJson;
        this.generatedAtMillis = generatedAtMillis;
    }
}
