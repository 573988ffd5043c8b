package app.pool

/** What adapts a pool entry for display; entries have none yet. */
interface PoolAdapter
