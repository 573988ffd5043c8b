package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in host for the outside HTTPS servers the app calls (the purchase-verify server, the feedback server).
 * One local HTTPS server on port 443 of the loopback address; the JVM's hosts file (-Djdk.net.hosts.file=stubs/hosts)
 * points the servers' names here, and its trust store (-Djavax.net.ssl.trustStore, made by the build with keytool)
 * holds the key this server presents. Each stand-in registers the paths it serves with {@link #handle}.
 * One server serves the whole JVM: it and its handler table are kept in the system properties, so that every
 * Robolectric sandbox (each with its own copy of this class) shares them; a later registration of a path replaces
 * an earlier one.
 */
public final class StubHttpsServer {
    private static final String SERVER_KEY = "stubs.server.instance";
    private static final String HANDLERS_KEY = "stubs.server.handlers";

    private StubHttpsServer() {
    }

    /** Serves requests whose path starts with {@code pathPrefix} with {@code handler}; starts the server if needed. */
    public static synchronized void handle(String pathPrefix, HttpHandler handler) throws IOException {
        start();
        handlers().put(pathPrefix, handler);
    }

    /** Starts the server once per JVM. */
    @SuppressWarnings("unchecked")
    public static synchronized void start() throws IOException {
        if (System.getProperties().get(SERVER_KEY) != null) return;
        Map<String, HttpHandler> handlers = new ConcurrentHashMap<>();
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.getInteger("stubs.server.port", 443)), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", exchange -> dispatch(handlers, exchange));
        server.start();
        System.getProperties().put(HANDLERS_KEY, handlers);
        System.getProperties().put(SERVER_KEY, server);
    }

    /** Stops the server, e.g. to test what the app does when a server cannot be reached. */
    public static synchronized void stop() {
        Object server = System.getProperties().remove(SERVER_KEY);
        System.getProperties().remove(HANDLERS_KEY);
        if (server != null) ((HttpsServer) server).stop(0);
    }

    public static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static void respond(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, HttpHandler> handlers() {
        return (Map<String, HttpHandler>) System.getProperties().get(HANDLERS_KEY);
    }

    private static void dispatch(Map<String, HttpHandler> handlers, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String best = null;
        for (String prefix : handlers.keySet()) {
            if (path.startsWith(prefix) && (best == null || prefix.length() > best.length())) best = prefix;
        }
        try {
            if (best == null) {
                respond(exchange, 404, "text/plain", new byte[0]);
            } else {
                handlers.get(best).handle(exchange);
            }
        } catch (RuntimeException e) {
            respond(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static SSLContext sslContext() throws IOException {
        try {
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
                keyStore.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
