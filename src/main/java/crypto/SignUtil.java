/*
 * sign and decode are inverses. decode splits the message at the first dot, recomputes the tag
 * over the decoded content, and returns the text only when the tags match.
 */
package crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The message encoding of the verify server, both ways: base64 of the content, a dot, and base64 of
 * the content's HMAC-SHA256 under the key the app shares with the server.
 */
public class SignUtil {
    private static final String ALGORITHM = "HmacSHA256";
    private static final byte[] KEY = "tattoo-iap-verify-key".getBytes(StandardCharsets.UTF_8);

    public static String sign(String content) throws GeneralSecurityException {
        byte[] data = content.getBytes(StandardCharsets.UTF_8);
        return Base64.encodeToString(data, Base64.NO_WRAP) + "." + Base64.encodeToString(mac(data), Base64.NO_WRAP);
    }

    /** Returns the content of a signed message; throws when its signature does not match. */
    public static String decode(String message) throws GeneralSecurityException {
        // Standard base64 never contains a dot, so the first dot always ends the content part.
        int dot = message.indexOf('.');
        if (dot < 0) {
            throw new GeneralSecurityException("unsigned message");
        }
        // Malformed base64 makes Base64.decode throw IllegalArgumentException, which is not a
        // GeneralSecurityException, so callers receive a different exception type.
        byte[] data = Base64.decode(message.substring(0, dot), Base64.NO_WRAP);
        // MessageDigest.isEqual fails on any difference in length or in any byte.
        if (!MessageDigest.isEqual(mac(data), Base64.decode(message.substring(dot + 1), Base64.NO_WRAP))) {
            throw new GeneralSecurityException("bad signature");
        }
        return new String(data, StandardCharsets.UTF_8);
    }

    private static byte[] mac(byte[] data) throws GeneralSecurityException {
        // A new Mac is made on every call, so sign and decode share no Mac state between threads.
        Mac mac = Mac.getInstance(ALGORITHM);
        mac.init(new SecretKeySpec(KEY, ALGORITHM));
        return mac.doFinal(data);
    }
}
