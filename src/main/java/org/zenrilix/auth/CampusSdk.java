/*
 * Initializes the vendor UEM SDK on the main thread at most once per process, and only while
 * CampusConfiguration reports a ready profile with consent.
 */
package org.zenrilix.auth;

import android.content.Context;
import android.os.Looper;

import com.garsadex.sdk.SFUemSDK;
import com.garsadex.sdk.base.SFSDKMode;
import com.garsadex.sdk.base.SFSDKOptions;

public final class CampusSdk {
    private static volatile boolean initialized;
    private static volatile boolean initializationAttempted;

    private CampusSdk() {
    }

    public static void initialize(Context context) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("SDK initialization requires main thread");
        }
        // This check runs before the initialized shortcut, so even an initialized SDK refuses
        // while a change or a restart is pending.
        CampusConfiguration.requireConnectionAllowed();
        if (initialized) return;
        // Initialization is attempted at most once per process.
        if (initializationAttempted) {
            throw new IllegalStateException("请关闭应用后重新打开，再尝试连接");
        }
        // Set before initSDK, so if initialization throws, the flag stays set and every later call
        // asks for a restart; CampusConfiguration.beginChange reads this same flag.
        initializationAttempted = true;
        SFUemSDK.getInstance().initSDK(context, SFSDKMode.MODE_SUPPORT_MUTABLE,
                12, null);
        SFUemSDK.getInstance().getSFConfig().setOptions(SFSDKOptions.OPTIONS_KEY_RAND_SDK, "1");
        SFUemSDK.getInstance().getSFConfig().setOptions(
                SFSDKOptions.OPTIONS_KEY_TRUST_TERMINAL_SDK, "1");
        initialized = true;
    }

    public static boolean isInitialized() { return initialized; }

    public static boolean wasInitializationAttempted() {
        return initializationAttempted;
    }
}
