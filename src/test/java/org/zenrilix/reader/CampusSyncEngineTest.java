/*
 * Runs CampusSyncEngine.syncPage on the PortalStandIn rule's worker against the portal the rule
 * serves. The tests cover three cases: a signed-in sync of two pages, a sync with no portal
 * session, and a sync while a SyncGate lease is already held. Each test selects the account to get
 * its profile. It then checks the returned Result, and in two tests also what CampusNoticeStore or
 * ReaderPreferences kept. Every call passes a cancel supplier that returns false.
 */
package org.zenrilix.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.zenrilix.notices.CachedNotice;
import org.zenrilix.notices.CampusNoticeStore;
import org.zenrilix.portal.CampusPortalParser;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PortalStandIn.WebViewProvider.class)
public class CampusSyncEngineTest {
    /**
     * Supplies the account, the worker thread and the browser sign-in used by every test here.
     */
    @Rule public final PortalStandIn portal = new PortalStandIn();
    private final Context app = RuntimeEnvironment.getApplication();

    /** A signed-in manual refresh saves the first page, then "load more" saves the next one. */
    @Test
    public void manualSyncSavesFirstAndNextPage() throws Exception {
        String profile = portal.selectAccount(PortalStandIn.ACCOUNT);
        // Signing in through the browser route first gives the sync a portal session; the second
        // test skips this step.
        portal.onWorker(() -> PortalStandIn.browserSignIn(PortalAccess.loginUrl(), PortalStandIn.ACCOUNT, PortalStandIn.PASSWORD));

        // A null page asks for the first page; the supplier never reports cancellation.
        CampusSyncEngine.Result first = portal.onWorker(() -> CampusSyncEngine.syncPage(app, profile, null, false, () -> false));
        assertEquals(CampusSyncEngine.Status.SUCCESS, first.status);
        // First page: 3 notices saved, all 3 new, and a token for the next page.
        assertEquals(3, first.saved);
        assertEquals(3, first.newCount);
        assertNotNull(first.nextPage);
        // Passing first.nextPage fetches the next page: 2 more new notices and a null token, so
        // the listing ends after 5 notices.
        CampusSyncEngine.Result second = portal.onWorker(() -> CampusSyncEngine.syncPage(app, profile, first.nextPage, false, () -> false));
        assertEquals(CampusSyncEngine.Status.SUCCESS, second.status);
        assertEquals(2, second.newCount);
        assertNull(second.nextPage);

        // The store is closed by try-with-resources once the checks are done.
        try (CampusNoticeStore store = new CampusNoticeStore(app, profile)) {
            // The first inserted key is the exam notice; its body, attachment name and single
            // image URL were saved along with it.
            CachedNotice exam = store.find(first.insertedKeys.get(0));
            assertTrue(exam.bodyCached);
            assertTrue(exam.content.bodyHtml.contains("期末考试"));
            assertEquals("期末考试安排表.txt", exam.content.attachments.get(0).name);
            assertEquals(1, exam.content.imageUrls.size());
            assertTrue(store.find(second.insertedKeys.get(0)).bodyCached);
        }
        // The last result is kept per profile under the status name.
        assertEquals("SUCCESS", new ReaderPreferences(app).getLastResult(profile));
    }

    /** Without a portal session the portal answers with its sign-in page. */
    @Test
    public void portalLoginPageGivesPortalLoginRequired() throws Exception {
        // No browser sign-in here, so the portal has no session to find.
        String profile = portal.selectAccount(PortalStandIn.ACCOUNT);

        CampusSyncEngine.Result result = portal.onWorker(() -> CampusSyncEngine.syncPage(app, profile, null, false, () -> false));

        assertEquals(CampusSyncEngine.Status.PORTAL_LOGIN_REQUIRED, result.status);
        try (CampusNoticeStore store = new CampusNoticeStore(app, profile)) {
            // Besides the status, the store records that the portal source needs signing in again.
            assertEquals(CampusNoticeStore.ConnectionState.REAUTH_REQUIRED, store.connectionState(CampusPortalParser.SOURCE));
        }
    }

    /** While another sync or login holds the gate, a sync reports BUSY and leaves the gate to it. */
    @Test
    public void heldGateGivesBusy() throws Exception {
        String profile = portal.selectAccount(PortalStandIn.ACCOUNT);
        // The test holds the lease for the whole try block. isBusy staying true after the sync
        // shows the sync neither took the gate nor released it; closing the lease frees it.
        try (SyncGate.Lease held = SyncGate.tryAcquire(profile)) {
            assertEquals(CampusSyncEngine.Status.BUSY,
                    portal.onWorker(() -> CampusSyncEngine.syncPage(app, profile, null, false, () -> false)).status);
            assertTrue(SyncGate.isBusy());
        }
    }
}
