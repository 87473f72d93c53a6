/*
 * Drives the campus VPN sign-in screen through two failed attempts and checks that each one leaves
 * the shared auth controller in FAILED and shows a failure line ending in its own error code. The
 * first attempt fails at the password step. The second gets past the password, then fails on the
 * image code.
 */
package org.zenrilix.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.zenrilix.auth.CampusScreens.root;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.zenrilix.reader.PortalStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PortalStandIn.WebViewProvider.class)
public class CampusVpnFailureTest {

    @Test
    public void aWrongPasswordAndAWrongRandCodeAreEachShownAsAFailure() {
        CampusAuthActivity auth = CampusScreens.configureSite();

        CampusScreens.login(auth, "2021210001", "111111");
        assertEquals(CampusAuthController.State.FAILED, CampusApplication.auth().getState());
        assertTrue(CampusScreens.shownStartingWith(root(auth), "认证失败").endsWith("错误码：1101"));

        CampusScreens.login(auth, "2021210002", "246801");
        // Putting "x" in front of the shown code makes the answer certain to be wrong. This
        // failure is expected to report 1105, which tells it apart from the password failure's
        // 1101.
        CampusScreens.answer(auth, "x" + CampusScreens.shownRandCode());
        assertEquals(CampusAuthController.State.FAILED, CampusApplication.auth().getState());
        assertTrue(CampusScreens.shownStartingWith(root(auth), "认证失败").endsWith("错误码：1105"));
    }
}
