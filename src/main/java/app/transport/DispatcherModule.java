/*
 * Supplies an Uploader for injection. get reads context, event store, backend factory and
 * configuration from its four providers in that order and passes them to
 * TransportModule.provideUploader. The result goes through Preconditions.checkNotNull with a
 * message about non-@Nullable provides methods.
 */
package app.transport;

import android.content.Context;

import app.inject.Factory;
import app.inject.Preconditions;

import app.upload.BackendFactory;
import app.upload.Uploader;

import app.store.EventStore;

import app.provider.Provider;

import app.config.Config;

public final class DispatcherModule implements Factory {

    private final Provider contextProvider;
    private final Provider storeProvider;
    private final Provider backendProvider;
    private final Provider guardProvider;

    public DispatcherModule(
            Provider contextProvider,
            Provider storeProvider,
            Provider backendProvider,
            Provider guardProvider) {
        this.contextProvider = contextProvider;
        this.storeProvider = storeProvider;
        this.backendProvider = backendProvider;
        this.guardProvider = guardProvider;
    }

    public static DispatcherModule create(
            Provider contextProvider,
            Provider storeProvider,
            Provider backendProvider,
            Provider guardProvider) {
        return new DispatcherModule(contextProvider, storeProvider, backendProvider, guardProvider);
    }

    public static Uploader provideTransport(
            Context context, EventStore eventStore, BackendFactory backend, Config configuration) {
        return Preconditions.checkNotNull(
                TransportModule.provideUploader(context, eventStore, backend, configuration),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public Uploader get() {
        // Each provider value is cast to the type its position needs; a mismatch fails with
        // ClassCastException.
        return provideTransport(
                (Context) contextProvider.get(),
                (EventStore) storeProvider.get(),
                (BackendFactory) backendProvider.get(),
                (Config) guardProvider.get());
    }
}
