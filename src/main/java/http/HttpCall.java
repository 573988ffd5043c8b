/*
 * Performs one blocking POST: HttpClient.post wraps the url, body and callback in an HttpCall and
 * runs it on a pool thread. run writes the body as UTF-8 JSON, reads the whole reply into memory,
 * then posts either onResponse or onFailure to the main looper.
 */
package http;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** One JSON POST made by HttpClient: runs on the client's worker thread, reports to its callback on the main thread. */
public class HttpCall implements Runnable {
    /**
     * Applied separately to connecting and to each read, so a slow server can hold the call past
     * 15 seconds in total as long as every read gets data in time.
     */
    private static final int TIMEOUT_MS = 15000;

    private final String url;
    private final String body;
    private final HttpCallback callback;
    /**
     * Bound to the main looper explicitly, so it can be created on whatever thread builds the
     * call.
     */
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    HttpCall(String url, String body, HttpCallback callback) {
        this.url = url;
        this.body = body;
        this.callback = callback;
    }

    @Override
    public void run() {
        final byte[] response;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
                // A status of 400 or above makes getInputStream throw an IOException, which ends
                // in onFailure rather than onResponse.
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    // read returns -1 at the end of the stream, which ends the loop; each pass
                    // appends only the n bytes actually read.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        bytes.write(buffer, 0, n);
                    }
                    response = bytes.toByteArray();
                }
            } finally {
                connection.disconnect();
            }
        } catch (final IOException e) {
            // Any IOException, including a malformed URL or a timeout, is reported here, and the
            // early return keeps onResponse from also running.
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(HttpCall.this, e);
                }
            });
            return;
        }
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(new HttpResponse(response));
            }
        });
    }
}
