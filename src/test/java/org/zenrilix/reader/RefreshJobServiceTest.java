/*
 * Checks how the scheduled refresh job behaves before and after a portal sign-in, using
 * Robolectric to run the job service and read posted notifications from the shadow notification
 * manager. The test runs the job twice against the same application, so the preferences, notice
 * store and notifications from the first run are still there for the second. Both runs go through
 * runJob, which builds the job parameters reflectively and waits on the main looper until the job
 * reports that it has finished.
 */
package org.zenrilix.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.content.Context;
import android.os.PersistableBundle;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.zenrilix.notices.CampusNotice;
import org.zenrilix.notices.CampusNoticeStore;
import org.zenrilix.notices.NoticeKey;
import org.zenrilix.portal.CampusPortalParser;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PortalStandIn.WebViewProvider.class)
public class RefreshJobServiceTest {
    @Rule public final PortalStandIn portal = new PortalStandIn();

    /**
     * Without a portal session the scheduled job reminds the user to sign in; once signed in, it
     * syncs the first page, announces the new notices in one notification and drops the reminder.
     */
    @Test
    public void backgroundSyncPostsNewItemNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Without this grant the job could not post notifications, and both notification
        // assertions would see nothing.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        String profile = portal.selectAccount(PortalStandIn.ACCOUNT);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // First run: an account is selected but not signed in, so the job can only post the
        // session reminder.
        runJob();
        assertEquals("信息门户登录已过期", shadowOf(manager).getNotification(ReaderNotifications.SESSION_ID)
                .extras.getString(Notification.EXTRA_TITLE));
        // Sign-in runs through the portal rule's worker, so the session cookies are in place
        // before the second run.
        portal.onWorker(() -> PortalStandIn.browserSignIn(PortalAccess.loginUrl(), PortalStandIn.ACCOUNT, PortalStandIn.PASSWORD));
        // The reader already holds an older notice, so this is not the first fill of the cache.
        try (CampusNoticeStore store = new CampusNoticeStore(app, profile)) {
            NoticeKey old = NoticeKey.portalId(CampusPortalParser.SOURCE, "60001");
            store.upsert(Collections.singletonList(new CampusNotice(old, "旧通知", 0, "<p>旧</p>",
                    "http://portal.campus.test/xntz_content.jsp?urltype=news.NewsContentUrl&wbtreeid=1154&wbnewsid=60001",
                    Collections.emptyList(), Collections.emptyList())), System.currentTimeMillis());
        }

        // Second run: the session is valid, so the job syncs and replaces the reminder with the
        // new-notice notification.
        runJob();

        assertNull(shadowOf(manager).getNotification(ReaderNotifications.SESSION_ID));
        Notification posted = shadowOf(manager).getNotification(ReaderNotifications.NORMAL_ID);
        // The count in the title is 3, the number of new notices the sync inserts besides the
        // stored 60001.
        assertEquals("新通知 3 条", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(profile, posted.extras.getString(NotificationSummaryUpdates.PROFILE));
        // The job also records its outcome per profile, read back here through the reader's
        // preferences.
        assertEquals("SUCCESS", new ReaderPreferences(app).getLastResult(profile));
    }

    /** Runs the scheduled refresh job once, as the system starts it, until it finishes. */
    static void runJob() throws Exception {
        RefreshJobService service = Robolectric.setupService(RefreshJobService.class);
        // onStartJob must return true, meaning the work continues off the calling thread and the
        // job calls jobFinished later.
        assertTrue(service.onStartJob(jobParameters(7, new PersistableBundle())));
        PortalStandIn.idleUntil(() -> shadowOf(service).getIsJobFinished());
    }

    /** Job parameters as the system hands them to a job service: the job id and its extras. */
    static JobParameters jobParameters(int id, PersistableBundle extras) throws Exception {
        // JobParameters has no public constructor, so the one with the most parameters is picked;
        // on a tie the first one found is kept, because only a strictly larger count replaces it.
        Constructor<?> constructor = null;
        for (Constructor<?> candidate : JobParameters.class.getDeclaredConstructors()) {
            if (constructor == null || candidate.getParameterCount() > constructor.getParameterCount()) constructor = candidate;
        }
        Object[] arguments = new Object[constructor.getParameterCount()];
        Class<?>[] types = constructor.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            // Each argument gets its type's zero value (0, false or 0L), and every other type gets
            // null; the real values come from the fields set below.
            arguments[i] = types[i] == int.class ? 0 : types[i] == boolean.class ? false : types[i] == long.class ? 0L : null;
        }
        constructor.setAccessible(true);
        JobParameters parameters = (JobParameters) constructor.newInstance(arguments);
        // jobId and extras are private fields, so they are written directly after construction;
        // the job service reads both back through getJobId and getExtras.
        Field jobId = JobParameters.class.getDeclaredField("jobId");
        jobId.setAccessible(true);
        jobId.setInt(parameters, id);
        Field bundle = JobParameters.class.getDeclaredField("extras");
        bundle.setAccessible(true);
        bundle.set(parameters, extras);
        return parameters;
    }
}
