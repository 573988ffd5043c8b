/*
 * Supplies a DefaultScheduler for injection. Its five providers yield, in order, the executor,
 * backend registry, uploader, event store and guard that the scheduler needs. Each get call reads
 * every provider again and builds a new scheduler. createScheduler builds one directly from ready
 * values.
 */
package app.transport;

import java.util.concurrent.Executor;

import app.backends.BackendRegistry;

import app.inject.Factory;

import app.upload.Uploader;

import app.store.EventStore;

import app.provider.Provider;

import app.sync.Guard;

public final class SchedulerFactory implements Factory {

    private final Provider executorProvider;
    private final Provider registryProvider;
    private final Provider uploaderProvider;
    private final Provider storeProvider;
    private final Provider guardProvider;

    public SchedulerFactory(
            Provider executorProvider,
            Provider registryProvider,
            Provider uploaderProvider,
            Provider storeProvider,
            Provider guardProvider) {
        this.executorProvider = executorProvider;
        this.registryProvider = registryProvider;
        this.uploaderProvider = uploaderProvider;
        this.storeProvider = storeProvider;
        this.guardProvider = guardProvider;
    }

    public static SchedulerFactory create(
            Provider executorProvider,
            Provider registryProvider,
            Provider uploaderProvider,
            Provider storeProvider,
            Provider guardProvider) {
        return new SchedulerFactory(
                executorProvider, registryProvider, uploaderProvider, storeProvider, guardProvider);
    }

    /**
     * Static, so callers holding ready values can build a scheduler without providers.
     */
    public static DefaultScheduler createScheduler(
            Executor executor,
            BackendRegistry registry,
            Uploader uploader,
            EventStore store,
            Guard guard) {
        return new DefaultScheduler(executor, registry, uploader, store, guard);
    }

    @Override
    public DefaultScheduler get() {
        // Each call creates a new DefaultScheduler, so callers do not share one instance unless
        // they keep it.
        return createScheduler(
                (Executor) executorProvider.get(),
                (BackendRegistry) registryProvider.get(),
                (Uploader) uploaderProvider.get(),
                (EventStore) storeProvider.get(),
                (Guard) guardProvider.get()
        );
    }
}
