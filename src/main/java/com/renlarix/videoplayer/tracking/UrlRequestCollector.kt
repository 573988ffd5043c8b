/*
 * Receives string results of tracking requests and discards each combined Either outcome without
 * inspecting it.
 */
package com.renlarix.videoplayer.tracking

import com.renlarix.sdk.exception.Either
import com.renlarix.sdk.rx.FlowCollector

internal object UrlRequestCollector : FlowCollector<String> {
    // The outcome of a tracking request is ignored.
    override fun emit(it: Either<Throwable, String>) = Unit

    /**
     * Both overrides pass their argument unchanged to the FlowCollector default implementation.
     */
    override fun emitError(error: Throwable) {
        super.emitError(error)
    }

    override fun emitSuccess(result: String) {
        super.emitSuccess(result)
    }
}
