/*
 * Hands off an event for a transport context and reports completion through a callback.
 */
package app.transport;

import app.runtime.Event;
import app.runtime.TransportContext;

import app.callback.Callback;

public interface Scheduler {
    void send(TransportContext context, Event event, Callback callback);
}
