/*
 * Holds a work's id, name and millisecond timestamps. The no-argument constructor leaves id null,
 * names the work with a random UUID and sets both timestamps to the current time.
 */
package app.work

import java.util.UUID

/**
 * 作品
 */
data class Work(
    var id: Long?,

    var name: String,

    var createdAt: Long,

    var updatedAt: Long,
) {
    constructor(): this(
        null,
        UUID.randomUUID().toString(),
        System.currentTimeMillis(),
        System.currentTimeMillis(),
    )
}
