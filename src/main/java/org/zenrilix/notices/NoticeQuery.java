/*
 * Describes a filtered, paged notice lookup as a set of public final fields, assembled through the
 * nested Builder. Callers get a Builder from builder(source), call its setters and finish with
 * build(), which passes the builder to the private constructor. Search text, tag IDs and paging
 * are checked as soon as their setters run. Keyword collections are kept as given and only cleaned
 * and checked inside the constructor, so build() can throw IllegalArgumentException.
 */
package org.zenrilix.notices;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

public final class NoticeQuery {
    public final String source;
    public final String search;
    public final boolean unreadOnly;
    public final boolean laterOnly;
    public final boolean matchAllTags;
    public final boolean priorityOnly;
    public final List<String> includeKeywords;
    public final List<String> excludeKeywords;
    public final List<String> blockedKeywords;
    public final List<String> priorityKeywords;
    public final List<Long> tagIds;
    public final int limit;
    public final int offset;

    /**
     * Keyword collections are read here for the first time, so changes made to a passed collection
     * between its setter call and build() still reach the query.
     */
    private NoticeQuery(Builder builder) {
        source = builder.source;
        search = builder.search;
        unreadOnly = builder.unread;
        laterOnly = builder.later;
        matchAllTags = builder.matchAll;
        priorityOnly = builder.priorityOnly;
        includeKeywords = terms(builder.include);
        excludeKeywords = terms(builder.exclude);
        blockedKeywords = terms(builder.blocked);
        priorityKeywords = terms(builder.priority);
        // The builder's set is copied, so a later tagIds() call on the same builder cannot change
        // this query; order and uniqueness come from the LinkedHashSet.
        tagIds = Collections.unmodifiableList(
                new ArrayList<>(builder.tags));
        limit = builder.limit;
        offset = builder.offset;
    }

    public static Builder builder(String source) {
        return new Builder(source);
    }

    // Trims, drops empty entries and de-duplicates while keeping order.
    private static List<String> terms(Collection<String> values) {
        LinkedHashSet<String> unique = new LinkedHashSet<>();
        for (String value : values) {
            if (value == null) {
                throw new IllegalArgumentException("Null keyword");
            }
            String term = value.trim();
            // Length is measured after trimming, so spaces around a 256-character term do not
            // break the limit.
            if (term.length() > 256) {
                throw new IllegalArgumentException("Keyword too long");
            }
            if (!term.isEmpty()) {
                unique.add(term);
            }
        }
        // Counted after trimming, blank removal and de-duplication: [" a ", "a", "", "b"] becomes
        // [a, b], size 2.
        if (unique.size() > 50) {
            throw new IllegalArgumentException("Too many keywords");
        }
        return Collections.unmodifiableList(new ArrayList<>(unique));
    }

    /**
     * Defaults are empty search, all tags required, no keywords, no flags, limit 100 and offset 0.
     */
    public static final class Builder {
        private final String source;
        private String search = "";
        private boolean matchAll = true;
        private Collection<String> include = Collections.emptyList();
        private Collection<String> exclude = Collections.emptyList();
        private Collection<String> blocked = Collections.emptyList();
        private Collection<String> priority = Collections.emptyList();
        private boolean priorityOnly;
        private boolean unread;
        private boolean later;
        private final LinkedHashSet<Long> tags = new LinkedHashSet<>();
        private int limit = 100;
        private int offset;

        private Builder(String source) {
            // A null source stays null; any other value goes through NoticeKey.requireText first.
            this.source = source == null ? null
                    : NoticeKey.requireText(source, "source");
        }

        public Builder search(String search) {
            // The 256 limit is checked before trimming, so a longer value is rejected even if
            // trimming would shorten it.
            if (search == null || search.length() > 256) {
                throw new IllegalArgumentException("Invalid search");
            }
            this.search = search.trim();
            return this;
        }

        /**
         * Keeps the caller's collection itself; trimming, de-duplication and limits are applied
         * later in build(), as for the other keyword setters.
         */
        public Builder includeKeywords(Collection<String> keywords) {
            if (keywords == null) {
                throw new IllegalArgumentException("Missing include terms");
            }
            this.include = keywords;
            return this;
        }

        public Builder excludeKeywords(Collection<String> keywords) {
            if (keywords == null) {
                throw new IllegalArgumentException("Missing exclude terms");
            }
            this.exclude = keywords;
            return this;
        }

        public Builder blockedKeywords(Collection<String> keywords) {
            if (keywords == null) {
                throw new IllegalArgumentException("Missing blocked terms");
            }
            this.blocked = keywords;
            return this;
        }

        /**
         * Besides storing the terms, this switches priorityOnly on; a later priorityOnly(false)
         * turns it back off, so call order decides the final flag.
         */
        public Builder priorityKeywords(Collection<String> keywords) {
            if (keywords == null) {
                throw new IllegalArgumentException("Missing priority terms");
            }
            this.priority = keywords;
            this.priorityOnly = true;
            return this;
        }

        public Builder priorityOnly(boolean priorityOnly) {
            this.priorityOnly = priorityOnly;
            return this;
        }

        /**
         * Replaces any earlier tag set. IDs must be positive, duplicates collapse, and the limit
         * of 100 counts distinct IDs. matchAll is stored only when every ID passes.
         */
        public Builder tagIds(Collection<Long> ids, boolean matchAll) {
            this.tags.clear();
            for (Long id : ids) {
                if (id == null || id <= 0L) {
                    throw new IllegalArgumentException("Invalid tag ID");
                }
                this.tags.add(id);
            }
            if (this.tags.size() > 100) {
                throw new IllegalArgumentException("Too many tags");
            }
            this.matchAll = matchAll;
            return this;
        }

        public Builder unreadOnly(boolean enabled) {
            this.unread = enabled;
            return this;
        }

        public Builder laterOnly(boolean enabled) {
            this.later = enabled;
            return this;
        }

        /**
         * limit must lie in 1..1000 and offset must not be negative; page(50, 100) is accepted,
         * page(0, 0) throws.
         */
        public Builder page(int limit, int offset) {
            if (limit < 1 || limit > 1000 || offset < 0) {
                throw new IllegalArgumentException("Invalid page");
            }
            this.limit = limit;
            this.offset = offset;
            return this;
        }

        public NoticeQuery build() {
            return new NoticeQuery(this);
        }
    }
}
