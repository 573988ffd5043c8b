// Stand-in for the purchase-verify server (a billing service): checks each request's signature, answers every order unpaid unless a test marked its purchase token paid, and can answer "pending" first.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves /iap/{purchase|subscribe}/google/{submit|result}. Requests and answers travel as
 * base64(JSON) "." base64(HMAC-SHA256 of the JSON) under the key the service shares with the app. An order is answered
 * {"code":200,"data":{...,"purchaseState":0|1}} (0 paid, 1 not paid); while a token has "pending" answers left, with
 * {"code":100,"data":requestToken}, and the result request must bring that requestToken back. A request that fails the
 * signature or lacks a field is answered {"code":400,"msg":...}.
 */
public final class VerifyServer {
    /** One request the server received, and the code it answered. */
    public static final class Request {
        public final String host;
        public final String path;
        public final JSONObject body;
        public final int code;

        Request(String host, String path, JSONObject body, int code) {
            this.host = host;
            this.path = path;
            this.body = body;
            this.code = code;
        }
    }

    private static final byte[] KEY = "tattoo-iap-verify-key".getBytes(StandardCharsets.UTF_8);
    private static final long MONTH_MS = 30L * 24 * 60 * 60 * 1000;

    /** Every signed request received, oldest first, recorded before it is answered. */
    public static final List<Request> requests = new CopyOnWriteArrayList<>();
    private static final Set<String> paidTokens = ConcurrentHashMap.newKeySet();
    private static final Map<String, Integer> pendingLeft = new ConcurrentHashMap<>();
    /** requestToken -> the purchase token it was given for. */
    private static final Map<String, String> requestTokens = new ConcurrentHashMap<>();

    private VerifyServer() {
    }

    /** Serves the verify paths (again, after a StubHttpsServer.stop()). */
    public static void start() throws IOException {
        StubHttpsServer.handle("/iap/", VerifyServer::serve);
    }

    public static void markPaid(String purchaseToken) {
        paidTokens.add(purchaseToken);
    }

    /** Answers the next {@code times} requests about this purchase token with "pending". */
    public static void answerPending(String purchaseToken, int times) {
        pendingLeft.put(purchaseToken, times);
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JSONObject answer;
        try {
            JSONObject request = new JSONObject(open(new JSONObject(StubHttpsServer.readBody(exchange)).getString("sign")));
            answer = answer(path, request);
            requests.add(new Request(exchange.getRequestHeaders().getFirst("Host"), path, request, answer.getInt("code")));
        } catch (GeneralSecurityException | JSONException | IllegalArgumentException e) {
            answer = failure("invalid request: " + e.getMessage());
        }
        try {
            StubHttpsServer.respond(exchange, 200, "text/plain", seal(answer.toString()).getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static JSONObject answer(String path, JSONObject request) throws JSONException {
        boolean subscription = path.startsWith("/iap/subscribe/google/");
        if (!subscription && !path.startsWith("/iap/purchase/google/")) return failure("unknown path " + path);
        String productKey = subscription ? "subscriptionId" : "productId";
        if (!request.has(productKey)) return failure("no " + productKey);
        String purchaseToken = request.getString("purchaseToken");
        if (path.endsWith("/result")) {
            if (!purchaseToken.equals(requestTokens.get(request.optString("requestToken")))) {
                return failure("unknown requestToken");
            }
        } else if (!path.endsWith("/submit")) {
            return failure("unknown path " + path);
        }

        int pending = pendingLeft.getOrDefault(purchaseToken, 0);
        if (pending > 0) {
            pendingLeft.put(purchaseToken, pending - 1);
            String requestToken = UUID.randomUUID().toString();
            requestTokens.put(requestToken, purchaseToken);
            return new JSONObject().put("code", 100).put("data", requestToken);
        }
        boolean paid = paidTokens.contains(purchaseToken);
        JSONObject data = new JSONObject()
                .put("orderId", request.optString("orderId"))
                .put("purchaseToken", purchaseToken)
                .put("purchaseState", paid ? 0 : 1)
                .put("purchaseType", 0);
        if (subscription) {
            long start = request.optLong("purchaseTime");
            data.put("startTimeMillis", start).put("expiryTimeMillis", paid ? start + MONTH_MS : start)
                    .put("serverTimeMillis", System.currentTimeMillis()).put("autoRenewing", paid);
        } else {
            data.put("consumptionState", 0);
        }
        return new JSONObject().put("code", 200).put("data", data);
    }

    private static JSONObject failure(String msg) {
        try {
            return new JSONObject().put("code", 400).put("msg", msg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String open(String message) throws GeneralSecurityException {
        int dot = message.indexOf('.');
        if (dot < 0) throw new GeneralSecurityException("unsigned");
        byte[] data = Base64.getDecoder().decode(message.substring(0, dot));
        if (!MessageDigest.isEqual(mac(data), Base64.getDecoder().decode(message.substring(dot + 1)))) {
            throw new GeneralSecurityException("bad signature");
        }
        return new String(data, StandardCharsets.UTF_8);
    }

    private static String seal(String content) throws GeneralSecurityException {
        byte[] data = content.getBytes(StandardCharsets.UTF_8);
        return Base64.getEncoder().encodeToString(data) + "." + Base64.getEncoder().encodeToString(mac(data));
    }

    private static byte[] mac(byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
        return mac.doFinal(data);
    }
}
