/*
 * Tests CampusNoticeStore against a Robolectric-backed database: read/later flags, cache
 * statistics and body clearing, metadata refreshes that keep a cached body, and tag, keyword and
 * priority query filters. Each test fills one store, opened for the "campus:test" profile and
 * closed after the test, with notices from one source built by notice(). The helpers ids and keys
 * turn list and query results into id lists for comparison.
 */
package org.zenrilix.notices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CampusNoticeStoreTest {
    private static final String SOURCE = "campus:portal:notices";

    /**
     * A new store for each test instance, closed in close() so its database handle never spans
     * tests.
     */
    private final CampusNoticeStore store =
            new CampusNoticeStore(RuntimeEnvironment.getApplication(), "campus:test");

    @After
    public void close() {
        store.close();
    }

    /**
     * Each notice gets one image URL and one attachment with an empty MIME type, all derived from
     * its id, so storedContentSurvivesRefresh can check them by id.
     */
    private static CampusNotice notice(String id, String title, long published, String body) {
        return new CampusNotice(NoticeKey.portalId(SOURCE, id), title, published, body,
                "https://my.example.edu/n/" + id, Collections.singletonList("https://my.example.edu/" + id + ".png"),
                Collections.singletonList(new CampusNotice.Attachment("附件" + id + ".pdf",
                        "https://my.example.edu/f/" + id, "")));
    }

    private List<String> ids(boolean unreadOnly, boolean laterOnly) {
        StringBuilder out = new StringBuilder();
        for (CachedNotice item : store.list(SOURCE, unreadOnly, laterOnly, 0, 50)) {
            // stableId starts with the "id:" prefix seen in keys(), so substring(3) leaves only
            // the portal id. For example, "id:2" becomes "2".
            out.append(item.content.key.stableId.substring(3)).append(' ');
        }
        // An empty result yields a one-element list holding "", not an empty list.
        return Arrays.asList(out.toString().trim().split(" "));
    }

    /** Opening marks read only a notice with a body; read and later flags filter the list. */
    @Test
    public void readAndLaterMarks() {
        // The publish times 3000, 2000 and 1000 put the notices in order 1, 2, 3 in the expected
        // results.
        store.upsert(Arrays.asList(notice("1", "甲", 3000L, "<p>正文</p>"),
                notice("2", "乙", 2000L, ""), notice("3", "丙", 1000L, "<p>丙</p>")), 10L);
        NoticeKey one = NoticeKey.portalId(SOURCE, "1");
        NoticeKey two = NoticeKey.portalId(SOURCE, "2");
        // Opening marks notice 1 read because it has a body. Notice 2's body is empty, so
        // markOpened returns false and it stays unread.
        assertTrue(store.markOpened(one));
        assertFalse(store.markOpened(two));
        assertTrue(store.setLater(two, true));
        assertEquals(Arrays.asList("1", "2", "3"), ids(false, false));
        // The unread filter drops notice 1, and the later filter keeps only notice 2.
        assertEquals(Arrays.asList("2", "3"), ids(true, false));
        assertEquals(Collections.singletonList("2"), ids(false, true));
        // markUnread clears the read flag but keeps the cached body, and notice 1 rejoins the
        // unread list.
        assertTrue(store.markUnread(one));
        assertTrue(store.find(one).bodyCached);
        assertFalse(store.find(one).read);
        assertEquals(Arrays.asList("1", "2", "3"), ids(true, false));
    }

    /** Stats count every row, the cached bodies and their bytes; clearing read bodies spares later ones. */
    @Test
    public void cacheStatsAfterSavingBodies() {
        // Two equal bodies give 26 body bytes, 13 each, and notice 3 has no body to count.
        store.upsert(Arrays.asList(notice("1", "甲", 3000L, "<p>Hé</p>"),
                notice("2", "乙", 2000L, "<p>Hé</p>"), notice("3", "丙", 1000L, "")), 10L);
        CacheStats stats = store.stats();
        assertEquals(3, stats.totalEntries);
        assertEquals(2, stats.cachedBodies);
        assertEquals(26, stats.bodyBytes);
        store.setRead(NoticeKey.portalId(SOURCE, "1"), true);
        store.setRead(NoticeKey.portalId(SOURCE, "2"), true);
        store.setLater(NoticeKey.portalId(SOURCE, "2"), true);
        // Notice 1 is read and not flagged later, so only its body is cleared. Notice 2 is also
        // read but flagged later, so it keeps its body, leaving one cached body of 13 bytes.
        assertEquals(1, store.clearReadBodies());
        stats = store.stats();
        assertEquals(3, stats.totalEntries);
        assertEquals(1, stats.cachedBodies);
        assertEquals(13, stats.bodyBytes);
    }

    /** A cached notice comes back with its images and attachments, and a metadata refresh keeps its body. */
    @Test
    public void storedContentSurvivesRefresh() {
        store.upsert(Collections.singletonList(notice("7", "旧标题", 1000L, "<p>正文</p>")), 10L);
        // A metadata-only upsert with an empty body replaces the title but keeps the cached body.
        store.upsertMetadata(Collections.singletonList(notice("7", "新标题", 1000L, "")), 20L);
        // NoticeKey.stored with "id:7" finds the same row that portalId built from "7".
        CachedNotice found = store.find(NoticeKey.stored(SOURCE, "id:7"));
        assertEquals("新标题", found.content.title);
        assertEquals("<p>正文</p>", found.content.bodyHtml);
        assertTrue(found.content.hasImage());
        assertEquals("https://my.example.edu/7.png", found.content.imageUrls.get(0));
        CampusNotice.Attachment attachment = found.content.attachments.get(0);
        assertEquals("附件7.pdf", attachment.name);
        assertEquals("https://my.example.edu/f/7", attachment.url);
        // The empty MIME type comes back as "", not null.
        assertEquals("", attachment.mimeType);
    }

    /** Tags, keyword and priority filters, with LIKE wildcards matched literally. */
    @Test
    public void queryFilters() {
        store.upsert(Arrays.asList(notice("1", "奖学金 50%_off", 3000L, "<p>评审</p>"),
                notice("2", "奖学金 500ff", 2000L, "<p>讲座</p>"), notice("3", "讲座预告", 1000L, "")), 10L);
        NoticeTag keep = store.createTag("收藏");
        NoticeTag exam = store.createTag("考试");
        store.addTag(NoticeKey.portalId(SOURCE, "1"), keep.id);
        store.addTag(NoticeKey.portalId(SOURCE, "1"), exam.id);
        store.addTag(NoticeKey.portalId(SOURCE, "2"), keep.id);
        // With all=true a notice must carry both tags, which leaves only notice 1. With all=false
        // either tag is enough, giving notices 1 and 2.
        assertEquals(1, store.count(NoticeQuery.builder(SOURCE)
                .tagIds(Arrays.asList(keep.id, exam.id), true).build()));
        assertEquals(2, store.count(NoticeQuery.builder(SOURCE)
                .tagIds(Arrays.asList(keep.id, exam.id), false).build()));
        // "50%_" counts only notice 1. If % and _ acted as LIKE wildcards, "500ff" in notice 2
        // would match too.
        assertEquals(1, store.count(NoticeQuery.builder(SOURCE).search("50%_").build()));
        // Excluding 奖学金 removes notices 1 and 2 by title, leaving only notice 3.
        assertEquals(Collections.singletonList("id:3"), keys(NoticeQuery.builder(SOURCE)
                .excludeKeywords(Collections.singletonList("奖学金")).build()));
        // With 讲座 as a priority keyword and 预告 blocked, only notice 2 comes back. Notice 3 carries
        // the blocked word in its title.
        assertEquals(Collections.singletonList("id:2"), keys(NoticeQuery.builder(SOURCE)
                .priorityKeywords(Collections.singletonList("讲座"))
                .blockedKeywords(Collections.singletonList("预告")).build()));
        // Asking for priority notices only, with no priority keywords set, matches nothing.
        assertEquals(0, store.count(NoticeQuery.builder(SOURCE).priorityOnly(true).build()));
    }

    private List<String> keys(NoticeQuery query) {
        StringBuilder out = new StringBuilder();
        // Unlike ids(), this keeps the full stableId, "id:" prefix included.
        for (CachedNotice item : store.query(query)) out.append(item.content.key.stableId).append(' ');
        return Arrays.asList(out.toString().trim().split(" "));
    }
}
