// Stand-in for the SDK core's device secret: a random master secret made once and kept in the SDK's preferences.
package com.garsadex.sdk.Internal;

import com.garsadex.sdk.utils.SPUtil;

import java.security.SecureRandom;
import java.util.Base64;

public class Garsadex_c {

    private static final Garsadex_c INSTANCE = new Garsadex_c();

    public static Garsadex_c Garsadex_a() {
        return INSTANCE;
    }

    /** The master secret; made at first use. */
    public synchronized String Garsadex_b() {
        Object stored = SPUtil.get("SP_MASTER_SECRET", "");
        if (stored instanceof String && !((String) stored).isEmpty()) {
            return (String) stored;
        }
        byte[] secret = new byte[32];
        new SecureRandom().nextBytes(secret);
        String value = Base64.getEncoder().encodeToString(secret);
        SPUtil.put("SP_MASTER_SECRET", value);
        return value;
    }
}
