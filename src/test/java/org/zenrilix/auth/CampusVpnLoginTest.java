/*
 * Walks a new user through site setup, the password, and the image-code challenge to ACCESS_READY.
 * It also checks that a tunnel-stop callback arriving mid-challenge does not reset the flow. The
 * controller is a process-wide object read through CampusApplication.auth(), so each state check
 * sees what the activity has done so far.
 */
package org.zenrilix.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zenrilix.auth.CampusScreens.root;

import android.app.Activity;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.zenrilix.reader.PortalStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PortalStandIn.WebViewProvider.class)
public class CampusVpnLoginTest {

    @Test
    public void aNewUserConfiguresTheSiteLogsInAnswersTheRandCodeAndGetsAccess() {
        CampusAuthActivity auth = CampusScreens.configureSite();

        CampusScreens.login(auth, "2021210002", "246801");
        assertEquals(CampusAuthController.State.CHALLENGE_REQUIRED, CampusApplication.auth().getState());
        // The first ImageView on the screen holds the challenge image, and a non-null drawable
        // shows it was loaded before the user answers.
        assertNotNull(CampusScreens.all(root(auth), ImageView.class).get(0).getDrawable());
        // An earlier tunnel's stop arriving now leaves the challenge to be answered.
        CampusApplication.auth().onTunnelStoped();
        // Runs the callbacks posted by onTunnelStoped. Without this step, the next assertion would
        // pass even if the stop did reset the state.
        ShadowLooper.idleMainLooper();
        assertEquals(CampusAuthController.State.CHALLENGE_REQUIRED, CampusApplication.auth().getState());

        CampusScreens.answer(auth, CampusScreens.shownRandCode());
        assertEquals(CampusAuthController.State.ACCESS_READY, CampusApplication.auth().getState());
        assertEquals("2021210002", CampusApplication.auth().getProfileId());
        // A RESULT_OK result and a finishing activity show that the screen hands control back to
        // its caller once access is ready.
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        assertTrue(auth.isFinishing());
    }
}
