// Stand-in for the SDK's native helper: answers from the app context and the system properties.
package com.garsadex.atrust.JNIBridge;

import com.garsadex.sdk.Internal.GarsadexCore;

public final class JniTool {

    private JniTool() {
    }

    public static String getPackageName() {
        return GarsadexCore.getContext() == null ? "" : GarsadexCore.getContext().getPackageName();
    }

    /** HarmonyOS reports its OS brand through the build's system properties. */
    public static boolean isHarmonyOs() {
        try {
            Class<?> buildEx = Class.forName("com.huawei.system.BuildEx");
            return "harmony".equalsIgnoreCase(String.valueOf(buildEx.getMethod("getOsBrand").invoke(null)));
        } catch (ReflectiveOperationException | LinkageError e) {
            return false;
        }
    }
}
