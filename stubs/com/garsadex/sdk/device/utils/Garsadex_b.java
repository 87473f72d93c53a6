// Stand-in for the SDK's session codec: AES-GCM under a key derived from the session secret, Base64 text.
package com.garsadex.sdk.device.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Garsadex_b {

    private final String mSecret;

    public Garsadex_b(String secret) {
        this.mSecret = secret == null ? "" : secret;
    }

    /** Encodes a session; "" when there is no secret or the session is empty. */
    public String Garsadex_a(String session) {
        if (mSecret.isEmpty() || session == null || session.isEmpty()) {
            return "";
        }
        try {
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = cipher(Cipher.ENCRYPT_MODE, iv);
            byte[] sealed = cipher.doFinal(session.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + sealed.length)
                    .put(iv).put(sealed).array());
        } catch (GeneralSecurityException e) {
            return "";
        }
    }

    /** Decodes a session made by Garsadex_a with the same secret; "" when it cannot. */
    public String Garsadex_b(String encoded) {
        if (mSecret.isEmpty() || encoded == null || encoded.isEmpty()) {
            return "";
        }
        try {
            byte[] data = Base64.getDecoder().decode(encoded);
            if (data.length < 13) {
                return "";
            }
            byte[] iv = new byte[12];
            System.arraycopy(data, 0, iv, 0, iv.length);
            byte[] plain = cipher(Cipher.DECRYPT_MODE, iv).doFinal(data, iv.length, data.length - iv.length);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return "";
        }
    }

    private Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(mSecret.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
