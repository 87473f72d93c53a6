package org.zenrilix.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.zenrilix.notices.CachedNotice;
import org.zenrilix.notices.CampusNoticeStore;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PortalStandIn.WebViewProvider.class)
public class NotificationHistoryActivityTest {
    @Rule public final PortalStandIn portal = new PortalStandIn();
    private final Application app = RuntimeEnvironment.getApplication();
    private String profile;
    private Notification posted;

    /**
     * The first page fills the cache; a background sync of the next page then posts its one new
     * notice that no rule blocks, as the refresh job hands its result to ReaderNotifications.
     */
    @Before
    public void postNextPage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        profile = SignedInReader.signIn(portal);
        // The first sync starts from a null page and passes false as its flag. The test keeps only
        // its `nextPage`, which the second sync continues from.
        CampusSyncEngine.Result first = portal.onWorker(() -> CampusSyncEngine.syncPage(app, profile, null, false, () -> false));
        // The rule is saved between the two syncs, so it only sees the second page's notices. That
        // is where the history test later finds one notice reported as blocked.
        new KeywordRules(true, Collections.singletonList("运动会"), false, Collections.emptyList()).save(app, profile);
        portal.onWorker(() -> {
            // This sync passes true, where the first passed false. `publishResult` runs inside the
            // same worker callable, so the result is published off the main thread straight after
            // it is produced.
            CampusSyncEngine.Result next = CampusSyncEngine.syncPage(app, profile, first.nextPage, true, () -> false);
            ReaderNotifications.publishResult(app, next);
            return next;
        });
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // `getNotification` returns what is currently posted under `NORMAL_ID`. The title check
        // confirms that exactly one notice reached the normal notification.
        posted = shadowOf(manager).getNotification(ReaderNotifications.NORMAL_ID);
        assertEquals("新通知 1 条", posted.extras.getString(Notification.EXTRA_TITLE));
    }

    /** The history lists the posted notice, the blocked one and the refresh behind them. */
    @Test
    public void historyListsWhatWasPosted() throws Exception {
        NotificationHistoryActivity history = Robolectric.buildActivity(NotificationHistoryActivity.class,
                new Intent(app, NotificationHistoryActivity.class).putExtra("profile", profile)).setup().get();
        View screen = history.getWindow().getDecorView();
        // The history fills in after the activity is set up, so the test polls until the
        // normal-reminder line appears and only then reads the screen.
        AiScreens.waitFor(() -> AiScreens.find(screen, "普通提醒已提交系统") != null, screen);
        String shown = AiScreens.text(screen);
        assertTrue(shown, shown.contains("命中屏蔽规则，未提醒"));
        assertTrue(shown, shown.contains("普通渠道"));
        assertTrue(shown, shown.contains("· 后台 ·"));
        // "保存 2 · 新增 2" matches two new notices on the second page. With one of them held back by
        // the rule, the title reports "新通知 1 条".
        assertTrue(shown, shown.contains("保存 2 · 新增 2"));
    }

    /** The notification's "标记已读" action marks its notice read and takes the notification away. */
    @Test
    public void markReadActionMarksTheNoticeRead() throws Exception {
        assertEquals("标记已读", posted.actions[0].title.toString());
        // The test takes the intent saved inside the action's PendingIntent and hands it straight
        // to the receiver, with no broadcast involved.
        Intent action = shadowOf(posted.actions[0].actionIntent).getSavedIntent();
        new NoticeNotificationActionReceiver().onReceive(app, action);

        try (CampusNoticeStore store = new CampusNoticeStore(app, profile)) {
            // The action intent must carry `source` and `id` extras, because the store key is
            // rebuilt from exactly those two values.
            CachedNotice notice = store.find(CampusNoticeStore.summaryKey(action.getStringExtra("source"), action.getStringExtra("id")));
            assertEquals("2027年寒假学生离校登记", notice.content.title);
            assertTrue(notice.read);
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A null here means the receiver cancelled the notification under the same `NORMAL_ID` it
        // was posted with.
        assertNull(shadowOf(manager).getNotification(ReaderNotifications.NORMAL_ID));
    }
}
