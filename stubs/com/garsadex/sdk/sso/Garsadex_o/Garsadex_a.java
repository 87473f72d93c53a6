// Stand-in for the SDK core's session-key derivation: a SHA-256 digest of the master secret.
package com.garsadex.sdk.sso.Garsadex_o;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Garsadex_a {

    private Garsadex_a() {
    }

    public static byte[] Garsadex_a(String secret) {
        try {
            return MessageDigest.getInstance("SHA-256")
                    .digest(String.valueOf(secret).getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
