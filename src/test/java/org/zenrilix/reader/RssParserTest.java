/*
 * Parses an RSS 2.0 feed and an Atom feed with RssParser, saves the items in a CampusNoticeStore
 * and queries them back, checking titles, bodies, resolved links, order and search. A second test
 * feeds the parser a DOCTYPE and an oversized feed, to check that declarations are refused and
 * that duplicate ids and the item cap are handled. Robolectric supplies the application context
 * that the store needs.
 */
package org.zenrilix.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.zenrilix.notices.CachedNotice;
import org.zenrilix.notices.CampusNotice;
import org.zenrilix.notices.CampusNoticeStore;
import org.zenrilix.notices.NoticeQuery;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RssParserTest {
    private static final String RSS_URL = "https://news.example.edu/feed.xml";
    private static final String ATOM_URL = "https://lib.example.edu/atom.xml";

    /**
     * The first item has both description and content:encoded, and its link and image are
     * relative; the second item carries only a description with escaped HTML.
     */
    private static final String RSS = "<?xml version=\"1.0\"?>"
            + "<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel>"
            + "<title>教务新闻</title>"
            + "<item><title>选课通知</title><link>/n/1.html</link><guid>n-1</guid>"
            + "<pubDate>Mon, 14 Dec 2026 08:00:00 GMT</pubDate>"
            + "<description>摘要</description>"
            + "<content:encoded><![CDATA[<p>第二轮选课开始</p><img src=\"/img/a.png\">]]></content:encoded></item>"
            + "<item><title>考试安排</title><link>https://news.example.edu/n/2.html</link><guid>n-2</guid>"
            + "<pubDate>Tue, 15 Dec 2026 08:00:00 GMT</pubDate>"
            + "<description>&lt;p&gt;期末考试地点已公布&lt;/p&gt;</description></item>"
            + "</channel></rss>";

    /**
     * The first entry has XHTML content and a published date; the second has only updated, a
     * summary and a link without rel.
     */
    private static final String ATOM = "<?xml version=\"1.0\"?>"
            + "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>图书馆</title>"
            + "<entry><title>闭馆通知</title><link rel=\"alternate\" href=\"https://lib.example.edu/e/1\"/>"
            + "<id>urn:lib:1</id><published>2026-12-10T02:00:00Z</published>"
            + "<content type=\"xhtml\"><div xmlns=\"http://www.w3.org/1999/xhtml\"><p>周日<b>闭馆</b></p></div></content></entry>"
            + "<entry><title>新书推荐</title><link href=\"https://lib.example.edu/e/2\"/>"
            + "<id>urn:lib:2</id><updated>2026-12-12T02:00:00Z</updated>"
            + "<summary>本周新书</summary></entry>"
            + "</feed>";

    /** Both feed kinds parse into notices that the store saves and lists back per feed, newest first. */
    @Test
    public void feedsAreSavedAndListedNewestFirst() throws Exception {
        RssParser.Feed rss = RssParser.parse(RSS_URL, RSS_URL, RSS);
        RssParser.Feed atom = RssParser.parse(ATOM_URL, ATOM_URL, ATOM);
        assertEquals("教务新闻", rss.title);
        assertEquals("图书馆", atom.title);
        try (CampusNoticeStore store = new CampusNoticeStore(RuntimeEnvironment.getApplication(), "local")) {
            // Each upsert returns the keys it inserted: two new items per feed.
            assertEquals(2, store.upsert(rss.items, 1000L).insertedKeys.size());
            assertEquals(2, store.upsert(atom.items, 1000L).insertedKeys.size());
            // Refetching a feed updates its items in place.
            assertTrue(store.upsert(RssParser.parse(RSS_URL, RSS_URL, RSS).items, 2000L).insertedKeys.isEmpty());

            // Items come back newest first: the 15 Dec pubDate comes before 14 Dec.
            List<CachedNotice> news = store.query(NoticeQuery.builder(RssParser.source(RSS_URL)).build());
            assertEquals("考试安排", news.get(0).content.title);
            assertEquals("选课通知", news.get(1).content.title);
            assertEquals(2, news.size());
            // content:encoded wins over description, so the body holds the full text rather than
            // the summary.
            assertTrue(news.get(1).content.bodyHtml.contains("第二轮选课开始"));
            assertEquals("https://news.example.edu/n/1.html", news.get(1).content.originalUrl);
            assertEquals("https://news.example.edu/img/a.png", news.get(1).content.imageUrls.get(0));
            // An escaped description is unescaped into body HTML.
            assertTrue(news.get(0).content.bodyHtml.contains("<p>期末考试地点已公布</p>"));

            List<CachedNotice> library = store.query(NoticeQuery.builder(RssParser.source(ATOM_URL)).build());
            // For Atom, updated (12 Dec) stands in for a missing published date, so this entry
            // sorts before the one published on 10 Dec.
            assertEquals("新书推荐", library.get(0).content.title);
            assertEquals("闭馆通知", library.get(1).content.title);
            // XHTML content keeps its inline markup.
            assertTrue(library.get(1).content.bodyHtml.contains("<b>闭馆</b>"));

            // A search runs over all sources, through titles and body text.
            List<CachedNotice> found = store.query(NoticeQuery.builder(null).search("闭馆").build());
            // Only the Atom entry mentions the search term, in both its title and its body, and it
            // comes back once.
            assertEquals(1, found.size());
            assertEquals(atom.items.get(0).key, found.get(0).content.key);
        }
    }

    /** Declarations are refused, a repeated id keeps one slot, and only the first 300 items count. */
    @Test
    public void declarationsAndItemLimit() throws Exception {
        try {
            // substring(21) drops the 21-character XML declaration, so the DOCTYPE with its entity
            // opens the document.
            RssParser.parse(RSS_URL, RSS_URL, "<!DOCTYPE rss [<!ENTITY x \"y\">]>" + RSS.substring(21));
            fail("DOCTYPE accepted");
        } catch (IllegalArgumentException expected) {
            assertEquals("Unsupported feed declarations", expected.getMessage());
        }
        StringBuilder many = new StringBuilder("<rss><channel><title>t</title>");
        // This item and item 0 below share the guid "same"; the later one takes the earlier one's
        // slot, which is why 条目0 appears first and 重复 is gone.
        many.append("<item><title>重复</title><link>/r</link><guid>same</guid></item>");
        for (int i = 0; i < 310; i++) {
            many.append("<item><title>条目").append(i).append("</title><link>/i/").append(i)
                    .append("</link><guid>").append(i == 0 ? "same" : "g" + i).append("</guid></item>");
        }
        List<String> titles = new ArrayList<>();
        for (CampusNotice item
                : RssParser.parse(RSS_URL, RSS_URL, many.append("</channel></rss>").toString()).items) {
            titles.add(item.title);
        }
        // 311 items carry 310 distinct ids; the cap keeps the first 300 slots, 条目0 to 条目299.
        assertEquals(300, titles.size());
        assertEquals("条目0", titles.get(0));
        assertFalse(titles.contains("重复"));
        assertEquals("条目299", titles.get(299));
    }
}
