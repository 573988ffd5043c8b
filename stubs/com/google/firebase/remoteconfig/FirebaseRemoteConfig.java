// Replacement for Firebase Remote Config (not served): activates the values its backend holds (SharedPreferences "frc_fetch") at most once per fetch interval.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class FirebaseRemoteConfig {
    public static final int VALUE_SOURCE_STATIC = 0;
    public static final int VALUE_SOURCE_REMOTE = 2;

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private static final String LAST_FETCH = "last_fetch_time";

    /** The client's default minimum fetch interval: 12 hours. */
    private long minimumFetchIntervalInSeconds = 12 * 3600;

    /**
     * Needs no FirebaseApp; Firebase's getInstance throws when the default app is not initialized.
     */
    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        minimumFetchIntervalInSeconds = settings.getMinimumFetchIntervalInSeconds();
        return Tasks.forResult(null);
    }

    /** Completes with true when the fetched values were new and are now active. */
    public Task<Boolean> fetchAndActivate() {
        // Never fails; Firebase's task fails when the backend cannot be reached.
        SharedPreferences metadata = prefs("frc_metadata");
        long now = System.currentTimeMillis();
        long last = metadata.getLong(LAST_FETCH, 0);
        if (last != 0 && now - last < minimumFetchIntervalInSeconds * 1000) {
            return Tasks.forResult(false);
        }
        metadata.edit().putLong(LAST_FETCH, now).apply();
        Map<String, ?> fetched = prefs("frc_fetch").getAll();
        SharedPreferences active = prefs("frc_activate");
        if (fetched.equals(active.getAll())) {
            return Tasks.forResult(false);
        }
        SharedPreferences.Editor editor = active.edit().clear();
        for (Map.Entry<String, ?> entry : fetched.entrySet()) {
            editor.putString(entry.getKey(), String.valueOf(entry.getValue()));
        }
        editor.apply();
        return Tasks.forResult(true);
    }

    public String getString(String key) {
        return getValue(key).asString();
    }

    public FirebaseRemoteConfigValue getValue(String key) {
        String value = prefs("frc_activate").getString(key, null);
        return value == null ? new FirebaseRemoteConfigValue("", VALUE_SOURCE_STATIC)
                : new FirebaseRemoteConfigValue(value, VALUE_SOURCE_REMOTE);
    }

    private static SharedPreferences prefs(String name) {
        try {
            Context app = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return app.getSharedPreferences(name, Context.MODE_PRIVATE);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no application", e);
        }
    }
}
