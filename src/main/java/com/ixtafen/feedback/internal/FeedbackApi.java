/*
 * Loads a JSON tree of feedback options over HTTP and parses it into items, their children and the
 * children's leaves, each with a map from locale key to text. It also sends feedback in two
 * requests: app credentials are exchanged for an access token, and the token is then sent as a
 * Bearer header with the payload. Failures come back as an empty list or as false rather than as
 * exceptions, except IOException from the client, which propagates.
 */
package com.ixtafen.feedback.internal;

import android.util.Log;

import androidx.collection.ArrayMap;

import common.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class FeedbackApi {

    static List fetchConfig(HttpClient httpClient, String appId) throws IOException {
        return fetchJson(httpClient, appId,"feedback.json");
    }

    /**
     * The URL is plain concatenation, so appId and fileName are inserted into the path exactly as
     * given.
     */
    private static List fetchJson(HttpClient httpClient, String appId, String fileName) throws IOException {
        String url = "https://cdn.vendor.example/apps/" + appId + "/" + fileName;
        HttpClient.Response response = httpClient.get(url);
        List result = new ArrayList();
        // A non-200 status or a null body gives an empty list, which callers cannot tell apart
        // from a file with no items.
        if (response.statusCode != 200) {
            return result;
        }
        String body = response.body;
        if (body == null) {
            return result;
        }

        // A JSONException at any element stops parsing but keeps what was added before it. Each
        // item is added before its children are read, so the list can hold an item with only some
        // of its children.
        try {
            JSONArray jsonArray = new JSONArray(body);
            parseItems(result, jsonArray);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }

        return result;
    }

    /**
     * Each element must have "id" and a "locales" object, or a JSONException is thrown. A missing
     * "input" reads as false.
     */
    private static void parseItems(List result, JSONArray jsonArray) throws JSONException {
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            String id = jsonObject.getString("id");
            boolean input = jsonObject.optBoolean("input");
            FeedbackItem feedbackItem = new FeedbackItem(id, input);

            JSONObject locales = jsonObject.getJSONObject("locales");
            putLocales(feedbackItem.getLocales(), locales);

            result.add(feedbackItem);

            if (jsonObject.has("children")) {
                JSONArray children = jsonObject.getJSONArray("children");
                parseChildren(feedbackItem, children);
            }
        }
    }

    private static void parseChildren(FeedbackItem feedbackItem, JSONArray children) throws JSONException {
        for (int i = 0; i < children.length(); i++) {
            JSONObject jsonObject = children.getJSONObject(i);
            String id = jsonObject.getString("id");
            boolean input = jsonObject.optBoolean("input");
            // At this level and at the leaf level, an entry whose id is "others" is always marked
            // as input: {"id":"others","input":false} still gives true. Top-level items get no
            // such override.
            FeedbackItem.FeedbackChild child = new FeedbackItem.FeedbackChild(id, "others".equals(id) || input);

            JSONObject locales = jsonObject.getJSONObject("locales");
            putLocales(child.getLocales(), locales);

            feedbackItem.getChildren().add(child);

            if (jsonObject.has("children")) {
                JSONArray children1 = jsonObject.getJSONArray("children");
                parseLeaves(child, children1);
            }
        }
    }

    /**
     * Leaves are the deepest level read, and any "children" array under a leaf is ignored.
     */
    private static void parseLeaves(FeedbackItem.FeedbackChild child, JSONArray children1) throws JSONException {
        for (int i = 0; i < children1.length(); i++) {
            JSONObject jsonObject = children1.getJSONObject(i);
            String id = jsonObject.getString("id");
            boolean input = jsonObject.optBoolean("input");
            FeedbackItem.FeedbackLeaf leaf = new FeedbackItem.FeedbackLeaf(id, "others".equals(id) || input);

            JSONObject locales = jsonObject.getJSONObject("locales");
            putLocales(leaf.getLocales(), locales);

            child.getChildren().add(leaf);
        }
    }

    /**
     * Every key of the JSON object is copied, and any key already in destination is overwritten.
     */
    private static void putLocales(Map destination, JSONObject source) throws JSONException {
        for (Iterator iterator = source.keys(); iterator.hasNext(); ) {
            String key = (String) iterator.next();
            destination.put(key, source.getString(key));
        }
    }

    /**
     * Returns true only if the auth response holds data.access_token and the feedback call returns
     * 200 with a JSON body that has no "error" object.
     */
    static boolean submitFeedback(HttpClient httpClient, FeedbackConfig config, boolean anonymous, String identifier) throws IOException {
        Preconditions.checkArgument("identifier", identifier);

        String json = "{\"app_id\": \"" + config.getAppId() + "\"," +
                "\"app_secret\": \"" + config.getAppSecret() + "\"}";
        HttpClient.Response response = httpClient.post("https://api.vendor.example/v2/auth", json);
        // The auth call's status code is not checked. Only a null body, an "error" object or a
        // missing token make it fail.
        if (response.body == null) {
            return false;
        }
        String accessToken;
        try {
            JSONObject jsonObject = new JSONObject(response.body);
            JSONObject error = jsonObject.optJSONObject("error");
            if (error != null) {
                Log.i("feedback", "【auth】error:code=" + error.optInt("status", 0)
                        + ",message=" + error.optString("message"));
                return false;
            }

            JSONObject data = jsonObject.getJSONObject("data");
            accessToken = data.getString("access_token");
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        // The token is captured by the anonymous ArrayMap's initializer, which adds the single
        // Authorization header.
        response = httpClient.postWithHeaders("https://api.vendor.example/v2/feedback",
                config.createPayload(anonymous, identifier),
                new ArrayMap() {{
                    put("Authorization", "Bearer " + accessToken);
                }});

        if (response.statusCode != 200) {
            return false;
        }

        if (response.body == null) {
            return false;
        }

        try {
            JSONObject jsonObject = new JSONObject(response.body);
            JSONObject error = jsonObject.optJSONObject("error");
            if (error != null) {
                Log.i("feedback", "【feedback】error:code=" + error.optInt("status", 0)
                        + ",message=" + error.optString("message"));
                return false;
            }

            // Only the successful feedback response body is logged.
            Log.i("feedback", "【feedback】body=" + response.body);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only when the feedback response body is not a JSON object.
        return false;
    }

}
