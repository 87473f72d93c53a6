/*
 * End-to-end check of automatic AI summaries. The test signs in to the portal, points the AI
 * settings at a local model server with a daily limit of 2, and runs the background refresh job.
 * It then waits for the summary job to be scheduled, brings the network online, and runs that job
 * to completion. Finally it checks the day's usage count and that the new-item notification
 * carries two summary lines. The portal rule, the model server, the shared preferences and the
 * notification manager all carry state between these steps, so the order of calls matters.
 */
package org.zenrilix.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;

import java.util.Collections;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.zenrilix.notices.CampusNotice;
import org.zenrilix.notices.CampusNoticeStore;
import org.zenrilix.notices.NoticeKey;
import org.zenrilix.portal.CampusPortalParser;
import org.zenrilix.standin.DeviceKeyStore;
import org.zenrilix.standin.ModelApiServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PortalStandIn.WebViewProvider.class)
public class AiAutoJobServiceTest {
    /**
     * The rule provides the portal account and the worker thread used for the browser sign-in.
     */
    @Rule public final PortalStandIn portal = new PortalStandIn();
    private ModelApiServer server;

    @After
    public void serviceStopped() {
        if (server != null) server.stop();
    }

    /**
     * New notices from a background sync are queued while offline; once a network is there the
     * scheduled job summarises them up to the daily limit and writes each summary into the
     * new-item notification.
     */
    @Test
    public void newNoticesSummarisedWithinDailyLimit() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Without this grant the app could not post the new-item notification that the final
        // assertions read.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Installed before settings are saved, since AiSettings stores the API key through the
        // device key store.
        DeviceKeyStore.install();
        server = ModelApiServer.start(0);
        String profile = portal.selectAccount(PortalStandIn.ACCOUNT);
        // The sign-in runs on the rule's worker thread rather than the test thread.
        portal.onWorker(() -> PortalStandIn.browserSignIn(PortalAccess.loginUrl(), PortalStandIn.ACCOUNT, PortalStandIn.PASSWORD));
        AiSettings settings = new AiSettings(app, profile);
        // The endpoint uses the port the model server actually bound, read back through port().
        settings.save(true, "https://localhost:" + server.port() + "/v1/chat/completions", "extractive-1",
                "sk-campus-test", AiProvider.CUSTOM);
        // A limit of 2 lets two notices be summarised while the sync finds more than that.
        settings.setDailyLimit(2);
        settings.configureAutomation(true, false);
        try (CampusNoticeStore store = new CampusNoticeStore(app, profile)) {
            // This notice is stored before the sync, so the sync does not treat it as new and it
            // is not summarised.
            store.upsert(Collections.singletonList(new CampusNotice(NoticeKey.portalId(CampusPortalParser.SOURCE, "60001"),
                    "旧通知", 0, "<p>旧</p>", "http://portal.campus.test/xntz_content.jsp?urltype=news.NewsContentUrl&wbtreeid=1154&wbnewsid=60001",
                    Collections.emptyList(), Collections.emptyList())), System.currentTimeMillis());
        }
        RefreshJobServiceTest.runJob();

        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The sync only queues the summary job, so the test waits until it is pending and then
        // reads its id and extras.
        PortalStandIn.idleUntil(() -> scheduler.getPendingJob(AiAutoSummaries.JOB_ID) != null);
        JobInfo pending = scheduler.getPendingJob(AiAutoSummaries.JOB_ID);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Gives the active network the internet capability, so the job sees a connection when it
        // starts.
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        AiAutoJobService job = Robolectric.setupService(AiAutoJobService.class);
        // true means the job goes on working after onStartJob returns, so the test waits until it
        // reports finished.
        assertTrue(job.onStartJob(RefreshJobServiceTest.jobParameters(pending.getId(), pending.getExtras())));
        PortalStandIn.idleUntil(() -> shadowOf(job).getIsJobFinished());

        // Usage stops at the daily limit of 2.
        assertEquals(2, settings.usedToday());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Summaries are written into the notification asynchronously, so the test waits until two
        // lines contain the "AI：" mark.
        PortalStandIn.idleUntil(() -> count(shadowOf(manager).getNotification(ReaderNotifications.NORMAL_ID), "AI：") == 2);
        Bundle shown = shadowOf(manager).getNotification(ReaderNotifications.NORMAL_ID).extras;
        String[] summaries = shown.getStringArray(NotificationSummaryUpdates.SUMMARIES);
        // The summary array has three entries while only two lines carry a summary.
        assertEquals(3, summaries.length);
        // The main text is the first summary with the "AI：" prefix.
        assertEquals("AI：" + summaries[0], String.valueOf(shown.getCharSequence(Notification.EXTRA_TEXT)));
    }

    /**
     * Counts the notification's text lines that contain mark, and returns 0 when the notification
     * has no line array.
     */
    private static int count(Notification notification, String mark) {
        int found = 0;
        CharSequence[] lines = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        for (int i = 0; lines != null && i < lines.length; i++) if (lines[i].toString().contains(mark)) found++;
        return found;
    }
}
