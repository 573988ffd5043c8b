/*
 * Gives both ends of the transition one scale type, so the image keeps its scaling while it moves.
 */
package motion

import com.facebook.drawee.drawable.ScalingUtils

/**
 * The scale type the shared "im" image keeps on both ends of its screen transition.
 */
object SharedTransitions {
    val defaultTransition: ScalingUtils.ScaleType = ScalingUtils.ScaleType.FIT_CENTER
}
