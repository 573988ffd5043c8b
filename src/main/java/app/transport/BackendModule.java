/*
 * Supplies a BackendFactory for injection. get reads a Config from the held provider and hands it
 * to BackendFactoryModule.provideFactory. The result goes through Preconditions.checkNotNull with
 * a message about non-@Nullable provides methods.
 */
package app.transport;

import app.inject.Factory;
import app.inject.Preconditions;

import app.upload.BackendFactory;

import app.provider.Provider;

import app.config.Config;

public final class BackendModule implements Factory {

    private final Provider factoryProvider;

    public BackendModule(Provider factoryProvider) {
        this.factoryProvider = factoryProvider;
    }

    public static BackendFactory provideBackend(Config configuration) {
        return Preconditions.checkNotNull(
                BackendFactoryModule.provideFactory(configuration),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static BackendModule create(Provider factoryProvider) {
        return new BackendModule(factoryProvider);
    }

    @Override
    public BackendFactory get() {
        // The provider's value is cast to Config, so a provider of another type fails here with
        // ClassCastException.
        return provideBackend((Config) factoryProvider.get());
    }
}
