/*
 * Gives the sandbox tests shared steps: start the SDK, log in as the account whose entry carries a
 * sandbox policy, and run the main looper. The SDK's results can be asserted only after settle has
 * idled Robolectric's paused main looper.
 */
package com.garsadex.sdk.sandbox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garsadex.sdk.SFUemSDK;
import com.garsadex.sdk.base.SFAuthStatus;
import com.garsadex.sdk.base.SFSDKMode;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Starts the SDK and logs in as the stand-in account whose entry carries a sandbox policy. */
public final class SandboxLogin {
    public static final String POLICY_ACCOUNT = "2021210005";

    private SandboxLogin() {
    }

    public static void initSdk() {
        SFUemSDK.getInstance().initSDK(RuntimeEnvironment.getApplication(), SFSDKMode.MODE_SUPPORT_MUTABLE, 12, null);
        settle();
    }

    public static void loginWithPolicy() {
        SFUemSDK.getInstance().startPasswordAuth("https://vpn.campus.example.edu", POLICY_ACCOUNT, "579135");
        settle();
        // Stops the calling test at once when the login fails, instead of letting later checks run
        // against a logged-out SDK.
        assertEquals(SFAuthStatus.AuthStatusAuthOk, SFUemSDK.getInstance().getAuthStatus());
    }

    public static void settle() {
        // Advances the paused main looper by one simulated second, so delayed tasks run as well as
        // those due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
