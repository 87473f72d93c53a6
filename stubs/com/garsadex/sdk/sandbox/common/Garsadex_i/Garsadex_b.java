// Stand-in for the SDK's secure-camera components in the secure media app.
package com.garsadex.sdk.sandbox.common.Garsadex_i;

import android.content.ComponentName;

public final class Garsadex_b {

    private static final String MEDIA_PACKAGE = "com.garsadex.emm.media";

    private Garsadex_b() {
    }

    /** The secure camera's still-image capture. */
    public static ComponentName Garsadex_a() {
        return new ComponentName(MEDIA_PACKAGE, MEDIA_PACKAGE + ".camera.CaptureActivity");
    }

    /** The secure camera's video capture. */
    public static ComponentName Garsadex_b() {
        return new ComponentName(MEDIA_PACKAGE, MEDIA_PACKAGE + ".camera.VideoCaptureActivity");
    }
}
