// Stand-in for the feedback server (config files on cdn.vendor.example, auth and feedback on api.vendor.example).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves each registered app's feedback config (GET /apps/{appId}/feedback.json), gives an access
 * token for an app's id and secret (POST /v2/auth) and keeps every feedback posted with a valid token
 * (POST /v2/feedback): its fields, and its Base64 attachments decoded, in {@link #received()}.
 * Errors answer as the client reads them: {"error": {"status", "message"}}.
 */
public final class FeedbackServer {
    private static final Map<String, String> SECRETS = new ConcurrentHashMap<>();
    private static final Map<String, String> CONFIGS = new ConcurrentHashMap<>();
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    private static final List<Feedback> RECEIVED = new CopyOnWriteArrayList<>();

    private FeedbackServer() {
    }

    /** Registers an app with its secret and the config JSON served for it, and serves. */
    public static void addApp(String appId, String appSecret, String configJson) throws IOException {
        SECRETS.put(appId, appSecret);
        CONFIGS.put(appId, configJson);
        StubHttpsServer.handle("/apps/", FeedbackServer::config);
        StubHttpsServer.handle("/v2/auth", FeedbackServer::auth);
        StubHttpsServer.handle("/v2/feedback", FeedbackServer::feedback);
    }

    /** The feedback received so far, oldest first. */
    public static List<Feedback> received() {
        return RECEIVED;
    }

    /** Forgets the apps, tokens and feedback. */
    public static void reset() {
        SECRETS.clear();
        CONFIGS.clear();
        TOKENS.clear();
        RECEIVED.clear();
    }

    private static void config(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        String config = parts.length == 4 && "feedback.json".equals(parts[3]) ? CONFIGS.get(parts[2]) : null;
        if (config == null || !"GET".equals(exchange.getRequestMethod())) {
            StubHttpsServer.respond(exchange, 404, "text/plain", new byte[0]);
        } else {
            StubHttpsServer.respond(exchange, 200, "application/json", config.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void auth(HttpExchange exchange) throws IOException {
        try {
            JSONObject request = new JSONObject(StubHttpsServer.readBody(exchange));
            String appId = request.optString("app_id");
            if (!request.optString("app_secret").equals(SECRETS.get(appId))) {
                error(exchange, 401, "invalid app_id or app_secret");
                return;
            }
            String token = UUID.randomUUID().toString();
            TOKENS.put(token, appId);
            json(exchange, 200, new JSONObject().put("data", new JSONObject().put("access_token", token)));
        } catch (JSONException e) {
            error(exchange, 400, "bad request");
        }
    }

    private static void feedback(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String appId = authorization != null && authorization.startsWith("Bearer ")
                ? TOKENS.get(authorization.substring("Bearer ".length())) : null;
        try {
            JSONObject fields = new JSONObject(StubHttpsServer.readBody(exchange));
            if (appId == null) {
                error(exchange, 401, "invalid token");
                return;
            }
            Map<String, byte[]> attachments = new LinkedHashMap<>();
            JSONArray files = (JSONArray) fields.remove("attachments");
            for (int i = 0; files != null && i < files.length(); i++) {
                JSONObject file = files.getJSONObject(i);
                attachments.put(file.getString("name"), Base64.getDecoder().decode(file.getString("content")));
            }
            RECEIVED.add(new Feedback(appId, fields, attachments));
            json(exchange, 200, new JSONObject().put("data", new JSONObject().put("id", RECEIVED.size())));
        } catch (JSONException | IllegalArgumentException | ClassCastException e) {
            error(exchange, 400, "bad feedback: " + e.getMessage());
        }
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        try {
            json(exchange, status, new JSONObject().put("error",
                    new JSONObject().put("status", status).put("message", message)));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void json(HttpExchange exchange, int status, JSONObject body) throws IOException {
        StubHttpsServer.respond(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** One feedback as received: the posted fields (without attachments) and the attachments by name. */
    public static final class Feedback {
        public final String appId;
        public final JSONObject fields;
        public final Map<String, byte[]> attachments;

        Feedback(String appId, JSONObject fields, Map<String, byte[]> attachments) {
            this.appId = appId;
            this.fields = fields;
            this.attachments = attachments;
        }
    }
}
