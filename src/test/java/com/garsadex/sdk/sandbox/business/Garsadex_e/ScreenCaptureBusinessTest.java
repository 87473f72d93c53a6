/*
 * Checks that screen capture blocking follows the policy on a window that is already showing. An
 * activity built before login has FLAG_SECURE clear, the login's policy sets the flag on it, and a
 * policy update with androidScreenIntercept off clears it again.
 */
package com.garsadex.sdk.sandbox.business.Garsadex_e;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.view.WindowManager;

import com.garsadex.sdk.SecuritySdkWrapper;
import com.garsadex.sdk.sandbox.SandboxLogin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScreenCaptureBusinessTest {

    @Test
    public void theAccountsPolicyBlocksScreenCaptureOfTheTopActivityAndLiftingItClearsTheFlag() {
        SandboxLogin.initSdk();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Masking the window flags with FLAG_SECURE keeps only that bit. A result of 0 means
        // capture is allowed, and a result equal to the flag means capture is blocked.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);

        SandboxLogin.loginWithPolicy();
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE,
                activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);

        SecuritySdkWrapper.getInstance().updatePolicy("{\"androidScreenIntercept\":{\"on-off\":\"off\"},"
                + "\"waterMark\":{\"settings\":{}},\"fileIsolation\":{\"settings\":{}},\"shareIsolation\":{},"
                + "\"clipboardIsolation\":{\"settings\":{}}}");
        // The update shows on the window only after the main looper has run.
        SandboxLogin.settle();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }
}
