/*
 * Supplies a macro value function that ignores the error and always returns "-1".
 */
package com.renlarix.videoplayer.tracking

import com.renlarix.videoplayer.model.VastError

internal object CreateMacrosLambda9 : (VastError) -> String {
    override fun invoke(error: VastError): String = "-1"
}
