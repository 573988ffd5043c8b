/*
 * Reacts to lifecycle events: a resume that follows a stop asks HotSplashManager to show the hot
 * splash, and the first stop asks it to load one.
 */
package com.ixtafen.ads

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class HotSplashLifecycleObserver : LifecycleEventObserver {

    /**
     * Set on each stop and cleared on each resume, so a resume without a stop before it shows
     * nothing.
     */
    private var stopped = false
    private var stopHandled = false

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_RESUME -> {
                if (stopped) {
                    HotSplashManager.INSTANCE.showHotSplash()
                }
                stopped = false
            }
            Lifecycle.Event.ON_STOP -> {
                stopped = true
                // Only the first stop triggers a load
                if (!stopHandled) {
                    // This flag is never cleared, so this holds for the observer's whole lifetime.
                    stopHandled = true
                    HotSplashManager.INSTANCE.loadHotSplash()
                }
            }
            else -> {}
        }
    }

}
