/*
 * Creates threads named with a fixed prefix plus a counter that starts at one.
 */
package app.concurrency;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class NamedThreadFactory implements ThreadFactory {
    public final AtomicInteger threadNumber = new AtomicInteger(1);

    @Override
    public final Thread newThread(Runnable runnable) {
        // getAndIncrement is atomic, so concurrent calls get distinct numbers: ConcurrencyUtil#1,
        // then ConcurrencyUtil#2.
        return new Thread(runnable, "ConcurrencyUtil#" + threadNumber.getAndIncrement());
    }
}
