// Replacement for Umeng analytics (the served AAR fails JVM bytecode verification): keeps the events, pages and resumed screen it is given.
package com.umeng.analytics;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MobclickAgent {
    /** One logged event. */
    public static final class Event {
        public final String id;
        public final Map<String, Object> params;

        Event(String id, Map<String, Object> params) {
            this.id = id;
            this.params = params;
        }
    }

    /** The events logged so far, oldest first. */
    public static final List<Event> events = new CopyOnWriteArrayList<>();
    /** The page started last and not yet ended, or null. */
    public static volatile String currentPage;
    /** The class of the screen resumed last and not yet paused, or null. */
    public static volatile String resumedScreen;

    public static void onEvent(Context context, String eventId) {
        events.add(new Event(eventId, Collections.emptyMap()));
    }

    public static void onEventObject(Context context, String eventId, Map<String, Object> map) {
        events.add(new Event(eventId, Collections.unmodifiableMap(new HashMap<>(map))));
    }

    public static void onPageStart(String page) {
        currentPage = page;
    }

    public static void onPageEnd(String page) {
        if (page.equals(currentPage)) currentPage = null;
    }

    public static void onResume(Context context) {
        resumedScreen = context.getClass().getName();
    }

    public static void onPause(Context context) {
        if (context.getClass().getName().equals(resumedScreen)) resumedScreen = null;
    }
}
