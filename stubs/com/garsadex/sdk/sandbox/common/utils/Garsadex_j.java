// Stand-in for the SDK's hidden-API unlock: exempts every hidden API through VMRuntime, reached by reflection.
package com.garsadex.sdk.sandbox.common.utils;

import java.lang.reflect.Method;

public final class Garsadex_j {

    private Garsadex_j() {
    }

    public static void Garsadex_a() {
        try {
            Method forName = Class.class.getDeclaredMethod("forName", String.class);
            Method getDeclaredMethod = Class.class.getDeclaredMethod("getDeclaredMethod", String.class, Class[].class);
            Class<?> vmRuntime = (Class<?>) forName.invoke(null, "dalvik.system.VMRuntime");
            Method getRuntime = (Method) getDeclaredMethod.invoke(vmRuntime, "getRuntime", null);
            Method setExemptions = (Method) getDeclaredMethod.invoke(vmRuntime, "setHiddenApiExemptions",
                    new Class[]{String[].class});
            setExemptions.invoke(getRuntime.invoke(null), new Object[]{new String[]{"L"}});
        } catch (Throwable e) {
            com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_b("HiddenApi", "hidden api exemption failed", e);
        }
    }
}
