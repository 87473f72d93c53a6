/*
 * Reports whether a class with the fixed name in INJECT_APPLICATION_CLASS_NAME can be loaded, and
 * logs through SFLogN when it cannot.
 */
package com.garsadex.sdk.base.utils;

import com.garsadex.sdk.utils.SFLogN;

public class SFSdkUtils {

    private static final String TAG = "SFSdkUtils";

    private static final String INJECT_APPLICATION_CLASS_NAME = "com.garsadex.classloaderhook.HookedApplication";

    /**
     * 是否为注入过的app
     */
    public static boolean isInject() {
        try {
            // Only whether the class loads matters; the Class object is discarded, and only
            // ClassNotFoundException is caught and turned into false.
            Class.forName(INJECT_APPLICATION_CLASS_NAME);
            return true;
        } catch (ClassNotFoundException e) {
            SFLogN.info(TAG, "not inject");
            return false;
        }
    }

}
