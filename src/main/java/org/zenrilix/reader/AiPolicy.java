package org.zenrilix.reader;

/**
 * Checks on what is sent to and taken from the AI service. Each failing check throws
 * IllegalArgumentException with the text the settings screen shows.
 */
final class AiPolicy {
    private AiPolicy() {}

    static String model(String value) {
        String model = value == null ? "" : value.trim();
        if (model.isEmpty() || model.length() > 200 || !model.matches("\\p{Graph}+")) {
            throw new IllegalArgumentException("请填写服务方提供的模型名称");
        }
        return model;
    }

    /**
     * The key goes into an Authorization header, so only printable ASCII without spaces is
     * accepted.
     */
    static String key(String value) {
        String key = value == null ? "" : value.trim();
        if (key.isEmpty() || key.length() > 512 || !key.matches("[\\x21-\\x7e]+")) {
            throw new IllegalArgumentException("请填写有效的 API Key");
        }
        return key;
    }

    /**
     * A value is kept only when its quote stands word for word in the source and the value's
     * numbers and dates are all in the quote.
     */
    static boolean validEvidence(String value, String quote, String source) {
        return value != null && quote != null && source != null && !value.trim().isEmpty()
                && value.length() <= 600 && !quote.trim().isEmpty() && quote.length() <= 800
                && source.contains(quote) && AiBriefSummary.faithfulNumbers(value, quote);
    }
}
