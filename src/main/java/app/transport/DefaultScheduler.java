/*
 * Schedules events asynchronously. send queues the work on the executor and returns at once. The
 * worker looks up the backend named by the context and lets it prepare the event. Inside guard.run
 * it saves the prepared event to the store and records one upload attempt. Every outcome is
 * reported once through callback.onDone: null on success, or the exception.
 */
package app.transport;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

import app.runtime.Event;
import app.runtime.TransportContext;
import app.runtime.TransportRuntime;

import app.callback.Callback;

import app.backends.BackendRegistry;
import app.backends.TransportBackend;

import app.upload.Uploader;

import app.store.EventStore;

import app.sync.Guard;

public class DefaultScheduler implements Scheduler {
    /**
     * The logger is named after TransportRuntime, so these warnings appear under that class's
     * name.
     */
    private static final Logger log =
            Logger.getLogger(TransportRuntime.class.getName());

    private final Executor executor;
    private final BackendRegistry registry;
    private final Uploader uploader;
    private final EventStore store;
    private final Guard guard;

    public DefaultScheduler(
            Executor executor,
            BackendRegistry registry,
            Uploader uploader,
            EventStore store,
            Guard guard) {
        this.executor = executor;
        this.registry = registry;
        this.uploader = uploader;
        this.store = store;
        this.guard = guard;
    }

    @Override
    public void send(
            TransportContext context, Event event, Callback callback) {
        // The callback runs on the executor's thread, not the caller's.
        executor.execute(() -> scheduleEvent(context, callback, event));
    }

    private void scheduleEvent(
            TransportContext context, Callback callback, Event event) {
        try {
            TransportBackend backend =
                    registry.get(context.backendName());
            // An unregistered backend name is reported to the callback as
            // IllegalArgumentException, and nothing is stored.
            if (backend == null) {
                String message =
                        String.format(
                                "Transport backend '%s' is not registered",
                                context.backendName());
                log.warning(message);
                callback.onDone(new IllegalArgumentException(message));
                return;
            }
            Event prepared = backend.prepare(event);
            // Success is reported only after guard.run returns, so the event is already saved when
            // onDone(null) runs.
            guard.run(() -> persist(context, prepared));
            callback.onDone(null);
        } catch (Exception e) {
            log.warning("Error scheduling event " + e.getMessage());
            callback.onDone(e);
        }
    }

    private Object persist(TransportContext context, Event event) {
        store.save(context, event);
        // Records one attempt for this context after the event is saved.
        uploader.recordAttempt(context, 1);
        return null;
    }
}
