/*
 * Supplies a macro value function that ignores the error and always returns "0".
 */
package com.renlarix.videoplayer.tracking

import com.renlarix.videoplayer.model.VastError

internal object CreateMacrosLambda8 : (VastError) -> String {
    override fun invoke(error: VastError): String = "0"
}
