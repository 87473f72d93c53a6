package org.zenrilix.notices;

import java.util.Collections;
import java.util.List;

/**
 * A stored notice with its local state. Package-private constructor, so only the store makes
 * them.
 */
public final class CachedNotice {
    public final CampusNotice content;
    public final boolean read;
    public final boolean later;
    public final long refreshedAtMillis;
    public final boolean bodyCached;
    public final List<NoticeTag> tags;

    CachedNotice(CampusNotice content,
            boolean read,
            boolean later,
            long refreshedAtMillis,
            boolean bodyCached,
            List<NoticeTag> tags) {
        this.content = content;
        this.read = read;
        this.later = later;
        this.refreshedAtMillis = refreshedAtMillis;
        this.bodyCached = bodyCached;
        this.tags = Collections.unmodifiableList(tags);
    }
}
