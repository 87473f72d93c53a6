/*
 * Checks that the watermark follows the logged-in account. A view of type Garsadex_e sits on top
 * of the decor view of an activity created after initSdk. The login's policy puts the policy text
 * and the account ID into its lines and makes its color visible. Both switching to an account
 * without a policy and logging out take all of that away again.
 */
package com.garsadex.sdk.sandbox.business.Garsadex_h;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.ViewGroup;

import com.garsadex.sdk.SFUemSDK;
import com.garsadex.sdk.sandbox.SandboxLogin;
import com.garsadex.sdk.sandbox.base.mirror.WindowManagerGlobal;
import com.garsadex.sdk.sandbox.business.ConfigManager;
import com.garsadex.sdk.sandbox.config.WatermarkConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWindowManagerGlobal;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WaterMarkBusinessTest {

    @Test
    public void afterLoginTheTopActivityShowsTheAccountsWatermark() {
        SandboxLogin.initSdk();
        // The platform's getWindowSession() answers with WindowManagerGlobal.sWindowSession, which the
        // sandbox replaced; Robolectric's shadow keeps its own session, so it is handed the installed one.
        ReflectionHelpers.setStaticField(ShadowWindowManagerGlobal.class, "windowSession",
                WindowManagerGlobal.V23.sWindowSession.get());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The watermark is expected as the decor's last child, so it draws over the content, and
        // it is there before any login.
        assertTrue("the window add put a watermark view on top",
                decor.getChildAt(decor.getChildCount() - 1) instanceof Garsadex_e);

        SandboxLogin.loginWithPolicy();

        // This same view object is kept and checked again after each later account change.
        Garsadex_e watermark = (Garsadex_e) decor.getChildAt(decor.getChildCount() - 1);
        List<String> lines = Arrays.asList(watermark.helper.lines);
        assertEquals("校园内部资料 请勿外传", lines.get(0));
        assertTrue(lines.contains(SandboxLogin.POLICY_ACCOUNT));
        WatermarkConfig config = (WatermarkConfig) ConfigManager.getConfig("water_mark");
        // >>> 24 shifts the alpha byte down without sign extension; a nonzero alpha means the text
        // is drawn visibly.
        assertTrue("the policy made the text visible", (config.watermarkColor >>> 24) != 0);

        // The next account has no policy, and 断开连接 ends one: neither keeps the previous policy.
        SFUemSDK.getInstance().startPasswordAuth("https://vpn.campus.example.edu", "2021210001", "135790");
        SandboxLogin.settle();
        assertLifted(watermark, config);
        // Logs in with the policy again, so the logout check starts from a state where the policy
        // is on.
        SandboxLogin.loginWithPolicy();
        SFUemSDK.getInstance().logout();
        SandboxLogin.settle();
        assertLifted(watermark, config);
    }

    /**
     * Reads the same view and config objects captured after login. An alpha of 0 means the view
     * may stay attached but draws nothing.
     */
    private static void assertLifted(Garsadex_e watermark, WatermarkConfig config) {
        assertFalse(Arrays.asList(watermark.helper.lines).contains(SandboxLogin.POLICY_ACCOUNT));
        assertEquals(0, config.watermarkColor >>> 24);
        assertFalse(ConfigManager.getConfig("share_restriction").isEnabled());
        assertFalse(ConfigManager.getConfig("capture_screen").isEnabled());
    }
}
