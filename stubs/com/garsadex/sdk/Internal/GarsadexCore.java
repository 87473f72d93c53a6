// Stand-in for the SDK core's context holder: the core stand-in hands it the application context at init.
package com.garsadex.sdk.Internal;

import android.content.Context;

public final class GarsadexCore {

    private static volatile Context sContext;

    private GarsadexCore() {
    }

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }
}
