// Stand-in for the SDK's sandbox log wrapper: error, debug, info and warn levels handed to SFLogN.
package com.garsadex.sdk.sandbox.Garsadex_c;

import com.garsadex.sdk.utils.SFLogN;

import java.util.Arrays;

public final class Garsadex_b {

    private Garsadex_b() {
    }

    public static void Garsadex_a(String tag, String msg, Object... args) {
        Throwable tr = last(args);
        SFLogN.error(tag, "%s", text(msg, args), tr);
    }

    public static void Garsadex_b(String tag, String msg, Object... args) {
        Throwable tr = last(args);
        SFLogN.debug(tag, "%s", text(msg, args), tr);
    }

    public static void Garsadex_c(String tag, String msg) {
        SFLogN.info(tag, "%s", text(msg, null));
    }

    public static void Garsadex_d(String tag, String msg) {
        SFLogN.warn(tag, "%s", text(msg, null));
    }

    private static Throwable last(Object[] args) {
        return args != null && args.length > 0 && args[args.length - 1] instanceof Throwable
                ? (Throwable) args[args.length - 1] : null;
    }

    /** Formats %-patterns with the arguments; other arguments (a reason) are appended.  */
    private static String text(String msg, Object[] args) {
        String text = String.valueOf(msg);
        Object[] rest = args == null ? new Object[0] : args;
        if (last(rest) != null) {
            rest = Arrays.copyOf(rest, rest.length - 1);
        }
        if (rest.length > 0) {
            if (text.contains("%")) {
                try {
                    text = String.format(text, rest);
                } catch (RuntimeException e) {
                    text = text + " " + Arrays.toString(rest);
                }
            } else {
                text = text + " | " + Arrays.toString(rest);
            }
        }
        return text;
    }
}
