/*
 * Builds the Uploader as a DefaultUploader from the context, event store and backend factory.
 */
package app.transport;

import android.content.Context;

import app.upload.BackendFactory;
import app.upload.DefaultUploader;
import app.upload.Uploader;

import app.store.EventStore;

import app.config.Config;

public abstract class TransportModule {

    static Uploader provideUploader(
            Context context, EventStore eventStore, BackendFactory backend, Config configuration) {
        return new DefaultUploader(context, eventStore, backend);
    }

}
