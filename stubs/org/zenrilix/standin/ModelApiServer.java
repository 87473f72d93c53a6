// Stands in for the AI service's chat/completions API: answers each request extractively from the source units it carries.
package org.zenrilix.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves {@code POST .../chat/completions} over HTTPS on 127.0.0.1 with the loopback certificate.
 * For the brief summary format (the system prompt's {@code "schema":3}) it reads the user message's
 * {@code source_units} and answers with sentences copied from the notice units: the first as the
 * overview, the next ones that name a time, place, material, audience, condition or action as
 * points, each citing its unit; allowed tags found in the notice; and policy units sharing wording
 * with a notice paragraph as links. Like a model, it counts one token a character and cuts an
 * answer longer than {@code max_tokens}, reporting {@code finish_reason "length"}.
 */
public final class ModelApiServer {
    private static final Map<String, Pattern> KINDS = new LinkedHashMap<>();

    static {
        KINDS.put("时间", Pattern.compile("[0-9]+月[0-9]+日|[0-9]{1,2}:[0-9]{2}|截止"));
        KINDS.put("地点", Pattern.compile("地点|教室|楼|室"));
        KINDS.put("材料", Pattern.compile("材料|附件|证明"));
        KINDS.put("对象", Pattern.compile("本科生|研究生|同学|教师"));
        KINDS.put("条件", Pattern.compile("须|不得|仅限|除外"));
        KINDS.put("行动", Pattern.compile("请|报名|提交|登录"));
    }

    private final HttpsServer https;

    private ModelApiServer(int port) throws IOException, GeneralSecurityException {
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(LoopbackTls.serverContext()));
        https.createContext("/", this::handle);
    }

    /** Starts serving on 127.0.0.1 at the port (0 picks a free one). */
    public static ModelApiServer start(int port) throws IOException, GeneralSecurityException {
        ModelApiServer server = new ModelApiServer(port);
        server.https.start();
        return server;
    }

    public int port() {
        return https.getAddress().getPort();
    }

    public void stop() {
        https.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!exchange.getRequestURI().getPath().endsWith("/chat/completions")) {
                send(exchange, 404, error("unknown path"));
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, error("POST only"));
                return;
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            // Any non-empty bearer token is accepted, whereas the real service rejects an unknown
            // key with 401.
            if (authorization == null || !authorization.startsWith("Bearer ") || authorization.substring(7).trim().isEmpty()) {
                send(exchange, 401, error("missing API key"));
                return;
            }
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONArray messages = request.getJSONArray("messages");
            // Only the first message is read as the system prompt and the second as the user
            // message. Request fields other than max_tokens and model, such as temperature, are
            // ignored, while the real API takes a message list of any length and applies those
            // settings.
            String system = messages.getJSONObject(0).getString("content");
            // A system prompt without schema 3 gets a 400 here, where the real service would
            // answer any prompt.
            if (!system.contains("\"schema\":3")) {
                send(exchange, 400, error("unsupported response schema"));
                return;
            }
            // The answer is built deterministically from the request text, so the same request
            // always gets the same content, unlike a sampled model reply.
            String content = brief(new JSONObject(messages.getJSONObject(1).getString("content"))).toString();
            int limit = request.optInt("max_tokens", Integer.MAX_VALUE);
            String reason = "stop";
            if (content.codePointCount(0, content.length()) > limit) {
                content = content.substring(0, content.offsetByCodePoints(0, limit));
                reason = "length";
            }
            // The reply carries no usage object with token counts, which a real chat completions
            // response includes, and the model field echoes whatever the request named.
            JSONObject reply = new JSONObject().put("id", "chatcmpl-" + UUID.randomUUID()).put("object", "chat.completion")
                    .put("created", System.currentTimeMillis() / 1000).put("model", request.optString("model"))
                    .put("choices", new JSONArray().put(new JSONObject().put("index", 0).put("finish_reason", reason)
                            .put("message", new JSONObject().put("role", "assistant").put("content", content))));
            send(exchange, 200, reply);
        } catch (JSONException | RuntimeException e) {
            send(exchange, 400, error("bad request: " + e.getMessage()));
        }
    }

    private static JSONObject brief(JSONObject message) throws JSONException {
        JSONArray units = message.getJSONArray("source_units");
        List<JSONObject> notice = new ArrayList<>();
        List<JSONObject> policies = new ArrayList<>();
        StringBuilder noticeText = new StringBuilder(message.optString("title"));
        for (int i = 0; i < units.length(); i++) {
            JSONObject unit = units.getJSONObject(i);
            if ("policy".equals(unit.getString("kind"))) {
                policies.add(unit);
            } else if (unit.getInt("paragraph") > 0) {
                notice.add(unit);
                noticeText.append('\n').append(unit.getString("text"));
            }
        }
        JSONObject overview = null;
        JSONArray points = new JSONArray();
        for (JSONObject unit : notice) {
            for (String sentence : sentences(unit.getString("text"))) {
                if (overview == null) {
                    overview = claim(unit, sentence);
                    continue;
                }
                for (Map.Entry<String, Pattern> kind : KINDS.entrySet()) {
                    if (points.length() < 6 && kind.getValue().matcher(sentence).find()) {
                        points.put(claim(unit, sentence).put("kind", kind.getKey()));
                        break;
                    }
                }
            }
        }
        if (overview == null) {
            throw new JSONException("no notice text to summarise");
        }
        JSONArray tags = new JSONArray();
        JSONArray allowed = message.optJSONArray("allowed_tags");
        for (int i = 0; allowed != null && i < allowed.length() && tags.length() < 3; i++) {
            if (noticeText.indexOf(allowed.getString(i)) >= 0) {
                tags.put(allowed.getString(i));
            }
        }
        JSONArray links = new JSONArray();
        for (JSONObject policy : policies) {
            JSONObject best = null;
            int bestShared = 1;
            for (JSONObject unit : notice) {
                int shared = shared(unit.getString("text"), policy.getString("text"));
                if (shared > bestShared) {
                    best = unit;
                    bestShared = shared;
                }
            }
            if (best != null && links.length() < 3) {
                links.put(new JSONObject().put("notice", best.getString("id")).put("policy", policy.getString("id")));
            }
        }
        return new JSONObject().put("schema", 3).put("overview", overview).put("points", points)
                .put("tags", tags).put("policy_links", links);
    }

    /** Sentences ending at 。！？；, each at most 240 characters, copied as they stand. */
    private static List<String> sentences(String text) {
        List<String> sentences = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if ("。！？；\n".indexOf(text.charAt(i)) >= 0 || i == text.length() - 1) {
                String sentence = text.substring(start, i + 1).trim();
                if (sentence.length() > 240) {
                    sentence = sentence.substring(0, 240).trim();
                }
                if (!sentence.isEmpty()) {
                    sentences.add(sentence);
                }
                start = i + 1;
            }
        }
        return sentences;
    }

    private static JSONObject claim(JSONObject unit, String sentence) throws JSONException {
        return new JSONObject().put("text", sentence)
                .put("refs", new JSONArray().put(new JSONObject().put("id", unit.getString("id")).put("quote", sentence)));
    }

    /** Character pairs (letters and digits only) the two texts have in common. */
    private static int shared(String a, String b) {
        Set<String> pairs = new HashSet<>();
        for (int i = 0; i + 1 < a.length(); i++) {
            if (Character.isLetterOrDigit(a.charAt(i)) && Character.isLetterOrDigit(a.charAt(i + 1))) {
                pairs.add(a.substring(i, i + 2));
            }
        }
        Set<String> common = new HashSet<>();
        for (int i = 0; i + 1 < b.length(); i++) {
            if (pairs.contains(b.substring(i, i + 2))) {
                common.add(b.substring(i, i + 2));
            }
        }
        return common.size();
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
