package org.zenrilix.reader;

import java.io.IOException;

import org.zenrilix.notices.CachedNotice;
import org.zenrilix.notices.CampusNotice;
import org.zenrilix.portal.CampusPortalParser;

/**
 * Decides whether an already-cached notice is refreshed through the fetcher or kept as metadata only.
 */
public final class NoticeRefreshPlan {
    private NoticeRefreshPlan() {}

    /**
     * With no existing entry the fetcher is always called. Fetcher exceptions propagate to the
     * caller.
     */
    public static Content resolve(CachedNotice existing, CampusNotice current, Fetcher fetcher)
            throws IOException, CampusPortalParser.ParseException {
        // Local state must never be transferred to a notice with a different identity.
        if (existing != null && !existing.content.key.equals(current.key)) {
            throw new IllegalArgumentException("Notice identity changed");
        }
        // A read notice without a cached body, later flag or tags is stored as metadata only,
        // without calling the fetcher.
        if (existing != null && existing.read && !existing.bodyCached && !existing.later && existing.tags.isEmpty()) {
            // The body is empty. Title, date and URL come from current, while images and
            // attachments are kept from the cached copy.
            return new Content(new CampusNotice(current.key, current.title, current.publishedAtMillis, "",
                    current.originalUrl, existing.content.imageUrls, existing.content.attachments), true);
        }
        return new Content(fetcher.fetch(), false);
    }

    public interface Fetcher {
        CampusNotice fetch() throws IOException, CampusPortalParser.ParseException;
    }

    public static final class Content {
        public final CampusNotice notice;
        public final boolean metadataOnly;
        Content(CampusNotice notice, boolean metadataOnly) {
            this.notice = notice;
            this.metadataOnly = metadataOnly;
        }
    }
}
