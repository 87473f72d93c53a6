package org.zenrilix.notices;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class SummaryInput {
    public final String title;
    public final String bodyText;
    public final long cacheGeneration;
    public final String contentHash;

    public SummaryInput(String title, String bodyText) {
        this(title, bodyText, 0L);
    }

    public SummaryInput(String title,
            String bodyText,
            long cacheGeneration) {
        if (title == null || bodyText == null) {
            throw new IllegalArgumentException("Missing source text");
        }
        this.title = title;
        this.bodyText = bodyText;
        this.cacheGeneration = cacheGeneration;
        contentHash = hash(title + "\u0000" + bodyText);
    }

    public static String hash(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(
                    text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte value : bytes) {
                builder.append(String.format(
                        Locale.ROOT,
                        "%02x",
                        value & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new AssertionError(error);
        }
    }
}
