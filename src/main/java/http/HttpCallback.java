/*
 * HttpCall calls onFailure after an IOException, handing over itself and the cause, and onResponse
 * otherwise.
 */
package http;

import java.io.IOException;

/** The outcome of an HttpClient call, reported on the main thread. */
public interface HttpCallback {
    void onResponse(HttpResponse response);

    void onFailure(HttpCall call, IOException e);
}
