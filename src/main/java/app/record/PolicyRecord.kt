/*
 * Keeps a named consent status and a bitmask of finished jobs in preferences through PolicyStore,
 * so each job runs to success at most once.
 */
package app.record

import android.content.Context
import app.timesync.PolicyStore

/**
 * A consent record kept in the "ew_policy" preferences under its name: a status (1 = agreed) and
 * the bits of the one-time jobs already done.
 */
class PolicyRecord(private val context: Context, private val name: String) {
    var status: Int
        get() = PolicyStore.getIntPref(context, name, 0)
        set(value) = PolicyStore.putIntPref(context, name, value)

    /** Runs job unless the job with this bit is done; it counts as done once it returns true. */
    fun schedule(bit: Long, job: () -> Boolean) {
        val key = "${name}_jobs"
        val done = PolicyStore.getLongPref(context, key, 0L)
        // With done 0b01 and bit 0b10, the job runs; if it returns true, 0b11 is stored. A false
        // return leaves the bit clear, so the job runs again next time.
        if (done and bit == 0L && job()) {
            PolicyStore.putLongPref(context, key, done or bit)
        }
    }
}
