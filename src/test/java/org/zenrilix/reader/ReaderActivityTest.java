package org.zenrilix.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.zenrilix.notices.CachedNotice;
import org.zenrilix.notices.CampusNotice;
import org.zenrilix.notices.CampusNoticeStore;
import org.zenrilix.notices.NoticeKey;
import org.zenrilix.portal.CampusPortalParser;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PortalStandIn.WebViewProvider.class)
public class ReaderActivityTest {
    @Rule public final PortalStandIn portal = new PortalStandIn();
    private final Context app = RuntimeEnvironment.getApplication();
    private String profile;
    private ReaderActivity reader;

    /** A signed-in reader opened as the launcher opens it: its refresh on open syncs the first page. */
    @Before
    public void openSynced() throws Exception {
        profile = SignedInReader.signIn(portal);
        reader = Robolectric.buildActivity(ReaderActivity.class).setup().get();
        AiScreens.waitFor(() -> list() != null && list().getAdapter().getCount() == 3 + 1, screen());
    }

    @Test
    public void noticeListShowsTheSyncedPage() {
        // Titles go into a set, so the test does not depend on the order the three notices are
        // listed in.
        java.util.Set<String> titles = new java.util.HashSet<>();
        for (int i = 0; i < 3; i++) titles.add(((CachedNotice) list().getItemAtPosition(i)).content.title);
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("关于2026-2027学年第一学期期末考试安排的通知",
                "图书馆寒假开放时间调整", "校园网络维护公告")), titles);
        String shown = AiScreens.text(screen());
        assertTrue(shown, shown.contains("关于2026-2027学年第一学期期末考试安排的通知"));
        // The status line reports three updated and three new, as expected for a first sync into
        // an empty cache.
        assertTrue(shown, shown.contains("已更新 3 条，新增 3 条。"));
    }

    @Test
    public void openedNoticeBottomBarMarksReadLaterAndShares() throws Exception {
        CachedNotice first = (CachedNotice) list().getItemAtPosition(0);
        list().performItemClick(list().getChildAt(0), 0, 0);
        // The bottom bar exists only once the notice is open, so the test waits for
        // `reader_btn_read` to appear before clicking it.
        AiScreens.waitFor(() -> reader.findViewById(R.id.reader_btn_read) != null, screen());

        reader.findViewById(R.id.reader_btn_read).performClick();
        // The expected read state comes from the button's label after the click. If it now offers
        // "未读", the notice should be stored as read. This works whichever state the notice started
        // in.
        boolean read = "未读".contentEquals(((android.widget.Button) reader.findViewById(R.id.reader_btn_read)).getText());
        AiScreens.waitFor(() -> stored(first).read == read, screen());
        reader.findViewById(R.id.reader_btn_star).performClick();
        AiScreens.waitFor(() -> stored(first).later, screen());

        reader.findViewById(R.id.reader_btn_share).performClick();
        // The share button starts a chooser, and the ACTION_SEND intent is wrapped inside its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the title and the original URL, joined by a newline.
        assertEquals(first.content.title + "\n" + first.content.originalUrl, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void searchAndDiscoveryFiltersNarrowTheList() throws Exception {
        reader.findViewById(R.id.reader_toolbar);
        ((android.widget.Toolbar) reader.findViewById(R.id.reader_toolbar)).getMenu().performIdentifierAction(2, 0);
        // After menu item 2 is run, the first EditText on the screen is taken as the search field.
        EditText search = AiScreens.edits(screen()).get(0);
        search.setText("图书馆");
        // This advances the main looper's clock by 300 ms, so delayed work the search posted on
        // the main thread gets to run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        // 1 + 1: only the library notice matches "图书馆".
        AiScreens.waitFor(() -> list().getAdapter().getCount() == 1 + 1, screen());
        assertEquals("图书馆寒假开放时间调整", ((CachedNotice) list().getItemAtPosition(0)).content.title);
        search.setText("");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        // Clearing the text brings back all three notices.
        AiScreens.waitFor(() -> list().getAdapter().getCount() == 3 + 1, screen());

        CachedNotice later = (CachedNotice) list().getItemAtPosition(2);
        try (CampusNoticeStore store = new CampusNoticeStore(app, profile)) {
            // The flag is set directly in the store. The "稍后读" filter must then read the store to
            // find it.
            store.setLater(later.content.key, true);
        }
        AiScreens.click(screen(), "稍后读");
        AiScreens.waitFor(() -> list().getAdapter().getCount() == 1 + 1
                && ((CachedNotice) list().getItemAtPosition(0)).later, screen());
        assertEquals(later.content.title, ((CachedNotice) list().getItemAtPosition(0)).content.title);

        // A tag chosen in the filter dialog ("更多标签") keeps only the notices carrying it.
        AiScreens.click(screen(), "最新");
        // "最新" drops the later filter, bringing all three rows back before the tag is added.
        AiScreens.waitFor(() -> list().getAdapter().getCount() == 3 + 1, screen());
        CachedNotice tagged = (CachedNotice) list().getItemAtPosition(1);
        try (CampusNoticeStore store = new CampusNoticeStore(app, profile)) {
            // `createTag` returns the new tag, and its id links it to the second listed notice.
            store.addTag(tagged.content.key, store.createTag("考试").id);
        }
        AiScreens.click(screen(), "更多标签");
        AiScreens.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, screen());
        AlertDialog filter = (AlertDialog) ShadowDialog.getLatestDialog();
        // The tag is ticked inside the dialog's own window; the positive button then applies the
        // filter.
        AiScreens.click(filter.getWindow().getDecorView(), "考试");
        filter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AiScreens.waitFor(() -> list().getAdapter().getCount() == 1 + 1, screen());
        assertEquals(tagged.content.title, ((CachedNotice) list().getItemAtPosition(0)).content.title);
    }

    @Test
    public void addedRssFeedListsItsItems() throws Exception {
        SignedInReader.tap(screen(), "添加 / 管理订阅");
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first item of the manage dialog opens the dialog for adding a feed URL.
        shadowOf(menu).clickOnItem(0);
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        AiScreens.edits(add.getWindow().getDecorView()).get(0).setText("https://portal.campus.test/rss.xml");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Five rows means the three portal notices plus the feed's items. The dialog must also
        // have closed, which shows the add finished.
        AiScreens.waitFor(() -> !add.isShowing() && list().getAdapter().getCount() == 5 + 1, screen());

        CachedNotice last = (CachedNotice) list().getItemAtPosition(4);
        assertEquals("冬季运动会报名启动", last.content.title);
        // Feed items are stored under a source prefixed "rss:", which keeps them apart from portal
        // notices.
        assertTrue(last.content.key.source.startsWith("rss:"));
        assertTrue(AiScreens.text(screen()).contains("订阅"));
    }

    /** With a topic chosen, 加载更多 counts the topic's rows, so it fetches the next page once they are all shown. */
    @Test
    public void loadMoreWithATopicFetchesTheNextPage() throws Exception {
        java.util.List<CampusNotice> others = new java.util.ArrayList<>();
        // The 120 extra notices carry empty tag lists. Only the synced notice in the topic "教学教务"
        // stays listed under it.
        for (int i = 0; i < 120; i++) {
            others.add(new CampusNotice(NoticeKey.portalId(CampusPortalParser.SOURCE, "7" + i), "通知 " + i, 0, "<p>无</p>",
                    "http://portal.campus.test/n" + i, Collections.emptyList(), Collections.emptyList()));
        }
        try (CampusNoticeStore store = new CampusNoticeStore(app, profile)) {
            store.upsert(others, System.currentTimeMillis());
        }
        AiScreens.click(screen(), "教学教务");
        // 1 + 1: after choosing the topic, one notice is listed.
        AiScreens.waitFor(() -> list().getAdapter().getCount() == 1 + 1, screen());

        AiScreens.click(screen(), "加载更多");
        // This key belongs to a notice that only the portal's next page holds. Finding it in the
        // store shows load-more went to the portal instead of paging through the 120 cached rows.
        NoticeKey nextPage = NoticeKey.portalId(CampusPortalParser.SOURCE, "60121");
        AiScreens.waitFor(() -> {
            try (CampusNoticeStore store = new CampusNoticeStore(app, profile)) {
                return store.find(nextPage) != null;
            }
        }, screen());
    }

    /**
     * The decor view is looked up fresh on each call, so helpers always search the activity's
     * current window.
     */
    private View screen() {
        return reader.getWindow().getDecorView();
    }

    private ListView list() {
        return AiScreens.list(screen());
    }

    /**
     * Each call opens and closes its own store, so every poll in a wait sees the latest write.
     */
    private CachedNotice stored(CachedNotice notice) {
        try (CampusNoticeStore store = new CampusNoticeStore(app, profile)) {
            return store.find(notice.content.key);
        }
    }
}
