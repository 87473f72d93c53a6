// Stand-in for the SDK's watermark config setup: the window-session methods the watermark hooks.
package com.garsadex.sdk.sandbox.common;

import com.garsadex.sdk.sandbox.config.Config;
import com.garsadex.sdk.sandbox.config.WatermarkConfig;

public final class Garsadex_e {

    private static final String[] WINDOW_ADD_METHODS = {"add", "addToDisplay", "addToDisplayAsUser", "addToDisplayForTranslate"};

    private Garsadex_e() {
    }

    public static void Garsadex_a(WatermarkConfig config) {
        if (config == null) {
            return;
        }
        for (String name : WINDOW_ADD_METHODS) {
            if (config.getEntry(name) == null) {
                config.addEntry(new Config.MethodEntry(true, name));
            }
        }
    }
}
