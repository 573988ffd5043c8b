/*
 * A size helper; choose(0, 500) gives 500 and choose(300, 500) gives 300.
 */
package app.util

object MathUtils {
    /** The tighter of two size caps, where 0 or less means no cap. */
    fun choose(cap: Int, other: Int): Int = when {
        cap <= 0 -> other
        other <= 0 -> cap
        else -> minOf(cap, other)
    }
}
