/*
 * Wraps Fresco's transition set so callers pass only the start and end scale types; with the same
 * type at both ends, only the bounds change visibly.
 */
package transition

import android.transition.Transition
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.DraweeTransition

/**
 * Shared-element transitions for Drawee views, which animate their bounds and scale type.
 */
object TransitionBuilder {
    fun create(fromScale: ScalingUtils.ScaleType, toScale: ScalingUtils.ScaleType): Transition =
        DraweeTransition.createTransitionSet(fromScale, toScale)
}
