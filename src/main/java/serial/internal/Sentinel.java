/*
 * Holds one private Object whose identity can mark a distinct value. getSentinel returns it.
 */
package serial.internal;

public abstract class Sentinel {
    private static final Object sentinel = new Object();

    public static final Object getSentinel() {
        return sentinel;
    }
}
