/*
 * Signs in with an account that goes straight to ACCESS_READY, then opens a second auth activity
 * in connection-management mode and presses its disconnect button. It then checks that the app
 * state, the SDK's auth status and the SDK tunnel have all been reset, and that the end-of-session
 * text appears. Because the controller and the SDK are singletons, the second activity acts on the
 * session the first one created.
 */
package org.zenrilix.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.zenrilix.auth.CampusScreens.root;

import android.content.Intent;

import com.garsadex.sdk.SFUemSDK;
import com.garsadex.sdk.base.SFAuthStatus;
import com.garsadex.sdk.base.SFTunnelStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.zenrilix.reader.PortalStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PortalStandIn.WebViewProvider.class)
public class CampusVpnLogoutTest {

    @Test
    public void disconnectingLogsOutOfTheSdkAndEndsTheCampusSession() {
        CampusScreens.login(CampusScreens.configureSite(), "2021210001", "135790");
        assertEquals(CampusAuthController.State.ACCESS_READY, CampusApplication.auth().getState());

        // The manageConnection extra makes this instance show the disconnect control, and setup()
        // carries it through create, start and resume before the click.
        CampusAuthActivity manage = Robolectric.buildActivity(CampusAuthActivity.class,
                new Intent().putExtra("manageConnection", true)).setup().get();
        CampusScreens.click(root(manage), "断开连接");

        assertEquals(CampusAuthController.State.DISCONNECTED, CampusApplication.auth().getState());
        // Both the SDK auth status and its tunnel status are checked, so a logout that ended only
        // one of them would fail here.
        assertEquals(SFAuthStatus.AuthStatusNone, SFUemSDK.getInstance().getAuthStatus());
        assertEquals(SFTunnelStatus.OFFLINE, SFUemSDK.getInstance().getSFTunnel().getTunnelStatus());
        assertTrue(CampusScreens.shownStartingWith(root(manage), "校园认证已结束") != null);
    }
}
