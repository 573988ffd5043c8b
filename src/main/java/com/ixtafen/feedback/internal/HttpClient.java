/*
 * Sends the feedback client's requests over HttpURLConnection and returns the status code and the
 * body text together. get, post and postWithHeaders all go through request. request sets 15-second
 * connect and read timeouts, writes the body as UTF-8 JSON when there is one, reads whichever
 * stream the status selects, and always disconnects. Network failures and timeouts surface as
 * IOException, but HTTP error statuses do not.
 */
package com.ixtafen.feedback.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/** Blocking HTTP calls of the feedback client; call off the main thread. */
final class HttpClient {
    private static final int TIMEOUT_MS = 15000;

    Response get(String url) throws IOException {
        return request("GET", url, null, Collections.emptyMap());
    }

    Response post(String url, String json) throws IOException {
        return request("POST", url, json, Collections.emptyMap());
    }

    /**
     * Header keys and values are turned into strings with String.valueOf, so any map works.
     */
    Response postWithHeaders(String url, String json, Map headers) throws IOException {
        return request("POST", url, json, headers);
    }

    /** Any status gives a response; its body is the error body for 4xx and 5xx. */
    private static Response request(String method, String url, String json, Map<?, ?> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method);
            // Headers are set first, so a Content-Type passed in here is replaced by the JSON one
            // when there is a body.
            for (Map.Entry<?, ?> header : headers.entrySet()) {
                connection.setRequestProperty(String.valueOf(header.getKey()), String.valueOf(header.getValue()));
            }
            if (json != null) {
                // Output is enabled before the stream is opened. The stream is closed before the
                // response code is read.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // For example, a 200 reads the normal body and a 404 reads the error body.
            // getErrorStream can return null, which gives a null body.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new Response(code, in == null ? null : read(in));
        } finally {
            // Runs even when a step throws. On success the body has already been read into a
            // String by then.
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // The body is decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        }
    }

    static final class Response {
        final int statusCode;
        final String body;

        Response(int statusCode, String body) {
            this.statusCode = statusCode;
            this.body = body;
        }
    }
}
