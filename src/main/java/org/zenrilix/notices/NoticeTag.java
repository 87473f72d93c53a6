/*
 * Pairs a tag ID with its name; only code in this package can create one.
 */
package org.zenrilix.notices;

public final class NoticeTag {
    public final long id;
    public final String name;

    NoticeTag(long id, String name) {
        this.id = id;
        this.name = name;
    }
}
