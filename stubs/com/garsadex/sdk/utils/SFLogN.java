// Stand-in for the SDK's logger: formats the message and hands it to android.util.Log.
package com.garsadex.sdk.utils;

import android.util.Log;

import java.util.Arrays;
import java.util.IllegalFormatException;

public final class SFLogN {

    private SFLogN() {
    }

    public static void debug(String tag, String msg, Object... args) {
        log(Log.DEBUG, tag, msg, args);
    }

    public static void info(String tag, String msg, Object... args) {
        log(Log.INFO, tag, msg, args);
    }

    public static void warn(String tag, String msg, Object... args) {
        log(Log.WARN, tag, msg, args);
    }

    public static void error(String tag, String msg, Object... args) {
        log(Log.ERROR, tag, msg, args);
    }

    /** A message with the reason it happened. */
    public static void warn2(String tag, String msg, String reason) {
        log(Log.WARN, tag, msg + " | reason: " + reason);
    }

    public static void error2(String tag, String msg, String reason) {
        log(Log.ERROR, tag, msg + " | reason: " + reason);
    }

    public static void error2(String tag, String msg, String reason, Throwable tr) {
        log(Log.ERROR, tag, msg + " | reason: " + reason, tr);
    }

    /** A fault the app must fix: what failed, why, what follows and what to do. */
    public static void fatal(String tag, String msg, String reason, String effect, String advice) {
        log(Log.ERROR, tag, msg + " | reason: " + reason + " | effect: " + effect + " | advice: " + advice);
    }

    private static void log(int priority, String tag, String msg, Object... args) {
        Throwable tr = null;
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            tr = (Throwable) args[args.length - 1];
            args = Arrays.copyOf(args, args.length - 1);
        }
        String text = String.valueOf(msg);
        if (args != null && args.length > 0) {
            try {
                text = String.format(text, args);
            } catch (IllegalFormatException e) {
                text = text + " " + Arrays.toString(args);
            }
        }
        if (tr != null) {
            text = text + '\n' + Log.getStackTraceString(tr);
        }
        Log.println(priority, tag, text);
    }
}
