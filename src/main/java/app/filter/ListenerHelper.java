/*
 * Offers a static dispatch hook whose body ignores its callback and data.
 */
package app.filter;

import java.util.Map;

public abstract class ListenerHelper {

    // Does nothing.
    public static void dispatch(EventCallback callback, String str, Map<String, String> map) {
    }
}
