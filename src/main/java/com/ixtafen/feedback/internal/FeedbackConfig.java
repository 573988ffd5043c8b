/*
 * Collects one feedback as it is filled in and turns it into the JSON body that is sent. The
 * session records the option chosen on each page through setOption, and the name, e-mail and
 * photos from the form. A continued draft's name and attachments can be copied in. createPayload
 * then reads every photo file and puts its bytes inline. The app id and secret are only held and
 * read back here; they are not part of the payload.
 */
package com.ixtafen.feedback.internal;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** What one feedback sends: the app's credentials and version, the user's entries and photos. */
public final class FeedbackConfig {
    private final String appId;
    private final String appSecret;
    private final String versionName;
    /**
     * LinkedHashMap keeps the options in the order they were first chosen. A key chosen again
     * keeps its place and takes the new value.
     */
    private final Map<String, String> options = new LinkedHashMap<>();
    /**
     * getAttachments hands out this live list, so callers add photos straight into it.
     */
    private final List<Attachment> attachments = new ArrayList<>();
    private String name;
    private String email;

    FeedbackConfig(String appId, String appSecret, String versionName) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.versionName = versionName;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /** Records a chosen option; choosing under the same key again replaces it. */
    public void setOption(String key, String value) {
        options.put(key, value);
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    /** The feedback as JSON, each photo inline in Base64. */
    String createPayload(boolean anonymous, String identifier) throws IOException {
        // An unset name or e-mail is null, and JSONObject.put with a null value removes the key,
        // so such fields are left out of the payload.
        try {
            JSONObject payload = new JSONObject()
                    .put("anonymous", anonymous)
                    .put("identifier", identifier)
                    .put("app_version", versionName)
                    .put("name", name)
                    .put("email", email)
                    .put("options", new JSONObject(options));
            JSONArray files = new JSONArray();
            // Every file is read whole into memory. A missing or unreadable file throws
            // IOException, and no payload is made.
            for (Attachment attachment : attachments) {
                files.put(new JSONObject().put("name", attachment.name)
                        .put("content", Base64.encodeToString(read(attachment.file), Base64.NO_WRAP)));
            }
            return payload.put("attachments", files).toString();
        } catch (JSONException e) {
            // JSONException is wrapped, so callers handle only IOException.
            throw new IOException(e);
        }
    }

    private static byte[] read(File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Appends 8192-byte chunks until read reports end of file.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    public static final class Attachment {
        public final String name;
        /**
         * Package-private, so only the photo's name is visible outside this package.
         */
        final File file;

        Attachment(String name, File file) {
            this.name = name;
            this.file = file;
        }
    }
}
