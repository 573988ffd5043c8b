/*
 * Holds the raw reply bytes, undecoded; the field is the very array passed to the constructor.
 */
package http;

/** A server's reply to an HttpClient call. */
public class HttpResponse {
    public final byte[] body;

    HttpResponse(byte[] body) {
        this.body = body;
    }
}
