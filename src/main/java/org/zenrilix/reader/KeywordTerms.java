/*
 * Turns user-typed or stored keyword text into a validated, deduplicated list. parse splits the
 * text on delimiters and passes the pieces to clean. clean rejects null or control characters and
 * words longer than 100 code points, drops blank entries, merges ASCII case variants and caps the
 * result at 50 words.
 */
package org.zenrilix.reader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

public final class KeywordTerms {
    private KeywordTerms() {
    }

    public static List<String> parse(String text) {
        if (text == null) {
            throw new IllegalArgumentException("\u8bf7\u8f93\u5165\u5173\u952e\u8bcd");
        }
        // Splits on ASCII or U+FF0C commas, CR and LF, and runs of delimiters merge; for example
        // "math, Exam\n\nexam" gives "math", " Exam", "exam", which clean turns into [math, Exam].
        return clean(Arrays.asList(text.split("[,\uff0c\\r\\n]+")));
    }

    public static List<String> clean(Collection<String> input) {
        if (input == null) {
            throw new IllegalArgumentException("\u5173\u952e\u8bcd\u4e0d\u80fd\u4e3a\u7a7a");
        }
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        for (String item : input) {
            if (item == null) {
                throw new IllegalArgumentException("\u5173\u952e\u8bcd\u4e0d\u80fd\u4e3a\u7a7a");
            }
            // Control characters are checked before trimming, so a tab even at either end throws
            // rather than being trimmed away.
            for (int index = 0; index < item.length(); index++) {
                if (Character.isISOControl(item.charAt(index))) {
                    throw new IllegalArgumentException(
                            "\u5173\u952e\u8bcd\u4e0d\u80fd\u5305\u542b\u63a7\u5236\u5b57\u7b26");
                }
            }
            String trimmed = item.trim();
            if (trimmed.isEmpty()) continue;
            // Length counts code points, so a surrogate pair counts once; this check runs before
            // deduplication, so an oversized duplicate also throws.
            if (trimmed.codePointCount(0, trimmed.length()) > 100) {
                throw new IllegalArgumentException(
                        "\u6bcf\u4e2a\u5173\u952e\u8bcd\u6700\u591a 100 \u4e2a\u5b57");
            }
            // Duplicates are detected ignoring ASCII letter case; the first spelling is kept.
            StringBuilder builder = new StringBuilder(trimmed);
            for (int index = 0; index < builder.length(); index++) {
                char value = builder.charAt(index);
                if (value >= 'A' && value <= 'Z') {
                    builder.setCharAt(index, (char) (value + ('a' - 'A')));
                }
            }
            String key = builder.toString();
            // Only A to Z are folded, so non-ASCII case pairs stay distinct words.
            if (!result.containsKey(key)) result.put(key, trimmed);
            // The size is checked after insertion, so the 51st distinct word throws while repeated
            // duplicates never count.
            if (result.size() > 50) {
                throw new IllegalArgumentException(
                        "\u6bcf\u7ec4\u6700\u591a\u4fdd\u5b58 50 \u4e2a\u5173\u952e\u8bcd");
            }
        }
        // Returns a new mutable list in first-seen order.
        return new ArrayList<>(result.values());
    }
}
