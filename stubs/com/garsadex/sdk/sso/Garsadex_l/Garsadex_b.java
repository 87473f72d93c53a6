// Stand-in for the SDK core's key encoder: writes the key bytes through a Base64 stream.
package com.garsadex.sdk.sso.Garsadex_l;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class Garsadex_b {

    private Garsadex_b() {
    }

    public static String Garsadex_a(byte[] key) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (OutputStream encoder = Base64.getEncoder().wrap(out)) {
            encoder.write(key);
        }
        return new String(out.toByteArray(), StandardCharsets.US_ASCII);
    }
}
