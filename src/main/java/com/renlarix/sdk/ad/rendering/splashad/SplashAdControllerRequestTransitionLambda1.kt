/*
 * Provides a single shared callback that does nothing when invoked.
 */
package com.renlarix.sdk.ad.rendering.splashad

/**
 * No-op callback.
 */
internal object SplashAdControllerRequestTransitionLambda1 : () -> Unit {

    override fun invoke() {
    }
}
