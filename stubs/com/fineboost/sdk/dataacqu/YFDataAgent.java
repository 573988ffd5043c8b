// Replacement for the YF data agent (not served): keeps the events and user properties it is given.
package com.fineboost.sdk.dataacqu;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class YFDataAgent {
    /** One tracked event. */
    public static final class Event {
        public final String name;
        public final Map<String, Object> params;

        Event(String name, Map<String, Object> params) {
            this.name = name;
            this.params = params;
        }
    }

    /** The events tracked so far, oldest first. */
    public static final List<Event> events = new CopyOnWriteArrayList<>();
    /** The user properties set so far (null values are not kept). */
    public static final Map<String, Object> userProperties = new ConcurrentHashMap<>();

    private static volatile String appKey;

    public static void init(Context context, String appKey) {
        YFDataAgent.appKey = appKey;
    }

    public static boolean isInited() {
        return appKey != null;
    }

    public static void trackEvents(String name, Map<String, ?> params) {
        Map<String, Object> copy = params == null ? Collections.emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(params));
        events.add(new Event(name, copy));
    }

    public static void trackUserSet(Map<String, ?> properties) {
        for (Map.Entry<String, ?> entry : properties.entrySet()) {
            if (entry.getValue() != null) userProperties.put(entry.getKey(), entry.getValue());
        }
    }
}
