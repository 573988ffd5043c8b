/*
 * Mirrors foreground state into AppStatePool. On both resume and pause it stores the current time
 * under "resumeTime" and sets "foreground". On pause it first flushes the use-time and
 * session-time properties, before the flag turns false.
 */
package com.ixtafen.pool

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.properties.SessionTimeProperty
import app.properties.UseTimeProperty

internal class StatePoolLifecycleObserver : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_RESUME -> {
                with(AppStatePool.instance) {
                    setValue("resumeTime", System.currentTimeMillis())
                    setValue("foreground", true)
                }
            }
            Lifecycle.Event.ON_PAUSE -> {
                UseTimeProperty.flush()
                SessionTimeProperty.flush()
                with(AppStatePool.instance) {
                    setValue("resumeTime", System.currentTimeMillis())
                    setValue("foreground", false)
                }
            }
            else -> {}
        }
    }
}
