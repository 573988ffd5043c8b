/*
 * Counts hot launches by watching the process lifecycle. It records the time of each stop and
 * sends a counting event when the next start comes at least 3000 ms later.
 */
package com.ixtafen.ads

import android.os.SystemClock
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.ads.SdkXAdapter
import com.ixtafen.sdkx.EventEndPoint

internal class HotLaunchObserver : LifecycleEventObserver {

    /**
     * Long.MAX_VALUE keeps the ON_START difference negative until a stop has been recorded, so a
     * start with no stop before it is never counted.
     */
    private var lastStopTime = Long.MAX_VALUE

    /**
     * A stop at 10000 and a start at 14000 give a gap of 4000, which is counted; a start at 12000
     * gives 2000, which is not.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_START -> {
                // 如果后台超过3秒，作为一次热启动计数
                if ((SystemClock.elapsedRealtime() - lastStopTime) >= 3000) {
                    // Resetting the stop time means each stop is counted at most once.
                    lastStopTime = Long.MAX_VALUE
                    SdkXAdapter.trackEvent(EventEndPoint.YF, "counting", mapOf("target_key" to "hot_launch"))
                }
            }
            // elapsedRealtime also runs during deep sleep and is not moved by clock changes, so
            // the gap is real time spent stopped.
            Lifecycle.Event.ON_STOP -> lastStopTime = SystemClock.elapsedRealtime()
            else -> {}
        }
    }
}
