/*
 * Logs in with an account that needs trusted-terminal approval and checks that the auth activity
 * then starts the SDK's TerminalInfoActivity for a trust-device application rather than finishing.
 */
package org.zenrilix.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.garsadex.sdk.auth.trustterminal.activity.TerminalInfoActivity;
import com.garsadex.sdk.base.SFAuthType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.zenrilix.reader.PortalStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PortalStandIn.WebViewProvider.class)
public class TrustTerminalLoginTest {

    @Test
    public void anAccountAwaitingTerminalApprovalIsShownTheApprovalScreen() {
        CampusAuthActivity auth = CampusScreens.configureSite();

        CampusScreens.login(auth, "2021210003", "357913");

        // The shadow records the activities the screen started, and null here means no approval
        // page was opened.
        Intent next = shadowOf(auth).getNextStartedActivity();
        assertNotNull("no trust-terminal page opened", next);
        assertEquals(TerminalInfoActivity.class.getName(), next.getComponent().getClassName());
        // The extra carries the next auth step. It must be the apply-trust-device type, not some
        // other SDK screen.
        assertEquals(SFAuthType.AUTH_TYPE_APPLY_TRUST_DEVICE, next.getSerializableExtra("auth_key_next_auth_type"));
    }
}
