package app.timesync

import android.content.Context
import android.os.SystemClock

object ServerClock {
    private var serverOffset = 0L
    /**
     * Until updateOffset runs, bootOffset + elapsedRealtime equals the device clock.
     */
    private var bootOffset = System.currentTimeMillis() - SystemClock.elapsedRealtime()

    private fun setBootOffset(ctx: Context, value: Long) {
        bootOffset = value
        PolicyStore.putLongPref(ctx, "bootTime", bootOffset)
    }

    /**
     * Updates the offsets between the device clocks and server time.
     *
     * @param serverTime
     * the new known server time.
     */
    fun updateOffset(ctx: Context, serverTime: Long) {
        // Compute the new server offset and store the boot offset if it changed.
        serverOffset = serverTime - System.currentTimeMillis()
        // Anchors server time to time since boot. A server time of 1_000_000 at elapsed 400_000
        // gives 600_000, so at elapsed 450_000 currentTime reads 1_050_000 even if the device
        // clock is changed.
        val newBootOffset = serverTime - SystemClock.elapsedRealtime()
        // Persists only on change, to skip redundant writes.
        if (bootOffset != newBootOffset) {
            setBootOffset(ctx, newBootOffset)
        }
    }

    /**
     * Gets the current time: the device clock when local time is enabled, otherwise the
     * stored boot offset plus the time elapsed since boot.
     *
     * @return the current time in milliseconds.
     */
    val currentTime: Long
        get() =
            if(PrivacyPolicy.isLocalTimeEnabled()) {
                System.currentTimeMillis()
            }else{
                bootOffset + SystemClock.elapsedRealtime()
            }

}
