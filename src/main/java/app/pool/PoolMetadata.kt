package app.pool

/** Descriptive data of a pool entry; entries have none yet. */
interface PoolMetadata
