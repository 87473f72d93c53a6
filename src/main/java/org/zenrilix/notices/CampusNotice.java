package org.zenrilix.notices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable notice content. bodyHtml is "" when no body is known; a publication time of 0 means
 * the source gave no date.
 */
public final class CampusNotice {
    public final NoticeKey key;
    public final String title;
    public final long publishedAtMillis;
    public final String bodyHtml;
    public final String originalUrl;
    public final List<String> imageUrls;
    public final List<Attachment> attachments;

    public CampusNotice(NoticeKey key,
            String title,
            long publishedAtMillis,
            String bodyHtml,
            String originalUrl,
            List<String> imageUrls,
            List<Attachment> attachments) {
        // The store keeps title, body and URL in NOT NULL columns.
        if (key == null || title == null || bodyHtml == null || originalUrl == null
                || imageUrls == null || attachments == null) {
            throw new IllegalArgumentException("Incomplete notice");
        }
        this.key = key;
        this.title = title;
        this.publishedAtMillis = publishedAtMillis;
        this.bodyHtml = bodyHtml;
        this.originalUrl = originalUrl;
        this.imageUrls = Collections.unmodifiableList(new ArrayList<>(imageUrls));
        this.attachments = Collections.unmodifiableList(new ArrayList<>(attachments));
    }

    public boolean hasImage() {
        return !imageUrls.isEmpty();
    }

    /**
     * A linked file. mimeType is "" when unknown, never null, so it survives the store's JSON.
     */
    public static final class Attachment {
        public final String name;
        public final String url;
        public final String mimeType;

        public Attachment(String name, String url, String mimeType) {
            if (name == null || url == null || mimeType == null) {
                throw new IllegalArgumentException("Incomplete attachment");
            }
            this.name = name;
            this.url = url;
            this.mimeType = mimeType;
        }
    }
}
