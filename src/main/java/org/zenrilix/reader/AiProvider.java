package org.zenrilix.reader;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The chat/completions services the settings screen offers. Both are asked for one JSON object;
 * the DeepSeek preset also turns its thinking mode off, so the answer carries the final output.
 */
public enum AiProvider {
    DEEPSEEK("DeepSeek 官方", "https://api.deepseek.com/chat/completions", "deepseek-flash"),
    CUSTOM("自定义兼容接口", "", "");

    public final String label;
    public final String defaultEndpoint;
    public final String defaultModel;

    AiProvider(String label, String defaultEndpoint, String defaultModel) {
        this.label = label;
        this.defaultEndpoint = defaultEndpoint;
        this.defaultModel = defaultModel;
    }

    /**
     * The full HTTPS address the request is posted to, as the user typed it: no user info, no
     * fragment, at most 2048 characters.
     */
    public String endpoint(String configured) {
        String value = configured == null ? "" : configured.trim();
        try {
            URI uri = new URI(value);
            if (value.length() > 2048 || !"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getRawUserInfo() != null || uri.getRawFragment() != null) {
                throw new IllegalArgumentException();
            }
            return uri.toASCIIString();
        } catch (Exception e) {
            throw new IllegalArgumentException("请填写完整 HTTPS API 地址，例如 https://api.example.com/v1/chat/completions");
        }
    }

    public void configure(JSONObject payload) throws JSONException {
        payload.put("response_format", new JSONObject().put("type", "json_object"));
        if (this == DEEPSEEK) payload.put("thinking", new JSONObject().put("type", "disabled"));
    }
}
