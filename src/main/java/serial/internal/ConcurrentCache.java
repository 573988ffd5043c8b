/*
 * Wraps a single ConcurrentHashMap and gives it out through a static accessor instead of an
 * instance method.
 */
package serial.internal;

import java.util.concurrent.ConcurrentHashMap;

final class ConcurrentCache {
    private final ConcurrentHashMap cache = new ConcurrentHashMap();

    public ConcurrentCache() {}

    public static final ConcurrentHashMap getCache(ConcurrentCache concurrentCache) {
        return concurrentCache.cache;
    }
}
