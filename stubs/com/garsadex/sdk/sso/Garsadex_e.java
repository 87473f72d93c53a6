// Stand-in for the SDK's record-server client: polls the record address for a command and posts page captures, JSON over HTTP.
package com.garsadex.sdk.sso;

import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class Garsadex_e {

    private static final int COMMAND_ERROR = 4352;

    private final String url;
    private final String randCode;
    private int errorCode;
    private String errorMessage = "无法连接录制服务器";
    private int maxLength;

    public Garsadex_e(String url, String randCode) {
        this.url = url;
        this.randCode = randCode;
    }

    /** Asks the server what to do next; on failure gives 4352 with the error in Garsadex_c/Garsadex_b. */
    public int Garsadex_d() {
        try {
            if (TextUtils.isEmpty(url)) {
                throw new IOException("no record address");
            }
            JSONObject answer = exchange(url + (url.contains("?") ? "&" : "?") + "rand_code="
                    + URLEncoder.encode(String.valueOf(randCode), "UTF-8"), null);
            maxLength = answer.optInt("max_length", 800);
            return answer.getInt("command");
        } catch (IOException | JSONException | RuntimeException e) {
            return COMMAND_ERROR;
        }
    }

    public int Garsadex_c() {
        return errorCode;
    }

    public String Garsadex_b() {
        return errorMessage;
    }

    public int Garsadex_a() {
        return maxLength;
    }

    /** Posts a page's control tree and its capture; false with the error kept when the server refuses. */
    public boolean Garsadex_a(JSONObject data, byte[] image) {
        try {
            JSONObject body = new JSONObject().put("rand_code", randCode).put("ui", data)
                    .put("image", image == null ? "" : Base64.encodeToString(image, Base64.NO_WRAP));
            exchange(url, body.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException | JSONException | RuntimeException e) {
            return false;
        }
    }

    private JSONObject exchange(String address, byte[] post) throws IOException, JSONException {
        if (TextUtils.isEmpty(url)) {
            throw new IOException("no record address");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            if (post != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(post);
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getResponseCode() < 400
                    ? connection.getInputStream() : connection.getErrorStream()) {
                byte[] buffer = new byte[8192];
                for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            JSONObject answer = new JSONObject(bytes.toString("UTF-8"));
            if (answer.optInt("code") != 0) {
                // Code 2 is a wrong record code; the monitor then asks for the code again.
                errorCode = answer.optInt("code");
                errorMessage = answer.optString("message", errorMessage);
                throw new IOException(errorMessage);
            }
            return answer;
        } finally {
            connection.disconnect();
        }
    }
}
