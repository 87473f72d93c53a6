// Stand-in for the SDK's process helper: answers from the running process itself.
package com.garsadex.sdk.utils;

import android.app.Application;
import android.content.Context;
import android.os.Process;

public final class ProcessCompat {

    private ProcessCompat() {
    }

    /** Whether this process is the app's main one (its name is the package name). */
    public static boolean isMainProcess(Context context) {
        return context.getPackageName().equals(Application.getProcessName());
    }

    /** Whether this process runs as an isolated service. */
    public static boolean isIsolated() {
        return Process.isIsolated();
    }
}
