package org.zenrilix.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

/** A portal account signed in as the app's login leaves it, for the reader screens' tests. */
final class SignedInReader {
    private SignedInReader() {}

    /** Selects the stand-in's account and signs in to its portal; returns the reader profile. */
    static String signIn(PortalStandIn portal) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String profile = portal.selectAccount(PortalStandIn.ACCOUNT);
        portal.onWorker(() -> PortalStandIn.browserSignIn(PortalAccess.loginUrl(), PortalStandIn.ACCOUNT, PortalStandIn.PASSWORD));
        // The first-run interests screen is left for later, as its "暂时跳过" does.
        PreferenceProfile.skip(app, profile);
        return profile;
    }

    /** Signs in and syncs the portal's first page (3 notices, bodies and attachments) into the store. */
    static String synced(PortalStandIn portal) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String profile = signIn(portal);
        CampusSyncEngine.Result result = portal.onWorker(() -> CampusSyncEngine.syncPage(app, profile, null, false, () -> false));
        assertEquals(CampusSyncEngine.Status.SUCCESS, result.status);
        return profile;
    }

    /** Taps the row that holds the label, as a finger on the label would. */
    static void tap(View root, String label) {
        View view = AiScreens.find(root, label);
        if (view == null) fail("no " + label + " on screen:\n" + AiScreens.text(root));
        while (!view.isClickable() && !view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
