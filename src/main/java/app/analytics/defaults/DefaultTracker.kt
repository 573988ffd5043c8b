package app.analytics.defaults

/** A standard tracker the router could hand out; the router has none. */
interface DefaultTracker
