// Stand-in for the SDK's native-side log wrapper: hands each line to android.util.Log.
package com.garsadex.atrust.SdpLog;

public final class Log {

    private Log() {
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }
}
