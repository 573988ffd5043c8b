/*
 * Receives a named event together with its string key-value data.
 */
package app.filter;

import java.util.Map;

public interface EventCallback {
    void onEvent(String name, Map<String, String> data);
}
