/*
 * Contract for any type that exposes a Set through keys().
 */
package serial.internal;

import java.util.Set;

public interface SetProvider {
    public Set keys();
}
