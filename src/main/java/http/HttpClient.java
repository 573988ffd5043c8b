/*
 * Hands each request to a cached thread pool, which reuses idle threads and starts new ones
 * without limit, so calls run concurrently and may complete in any order.
 */
package http;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Posts JSON to a server off the calling thread. */
public class HttpClient {
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static void post(String url, String body, HttpCallback callback) {
        executor.execute(new HttpCall(url, body, callback));
    }
}
